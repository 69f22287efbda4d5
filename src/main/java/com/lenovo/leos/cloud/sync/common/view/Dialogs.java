package com.lenovo.leos.cloud.sync.common.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.lps.cloud.sync.row.R;

/**
 * The app's dialog family: a titled dialog with up to three buttons (BaseDialog), a message dialog,
 * a confirm dialog with two buttons, a check list and a single progress dialog, plus factories for
 * the common ones.
 * <p>
 * A button's DialogInterface.OnClickListener is kept as the button's tag and called with the
 * button's DialogInterface.BUTTON_* value; the dialog stays open unless the listener closes it. A
 * button without a listener just dismisses the dialog.
 */
public final class Dialogs {

    private Dialogs() {
    }

    /**
     * Tells the user there is no network; its positive button opens the network settings.
     */
    public static Dialog createNetworkTipsDialog(Context context) {
        return new NetworkTipDialog(context);
    }

    /**
     * Asks before deleting. Both buttons call the listener, positive with BUTTON_POSITIVE.
     */
    public static Dialog createDeleteConfirmDialog(Context context,
            DialogInterface.OnClickListener listener, int titleId, int messageId) {
        ConfirmDialog dialog = new ConfirmDialog(context, 0);
        dialog.setTitle(titleId);
        dialog.setMessage(messageId);
        dialog.setPositiveButton(R.string.deleted, listener);
        dialog.setNegativeButton(R.string.cancel, listener);
        return dialog;
    }

    /**
     * Titled dialog with the buttons button1 (positive), button2 (negative) and button3 (neutral)
     * of its layout. A theme of 0 means Theme_Sync_Dialog.
     */
    public static class BaseDialog extends Dialog {
        protected TextView mTitle;

        private final View.OnClickListener buttonHandler = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object listener = v.getTag();
                if (listener instanceof DialogInterface.OnClickListener) {
                    ((DialogInterface.OnClickListener) listener).onClick(BaseDialog.this,
                            whichOf(v.getId()));
                } else {
                    dismiss();
                }
            }
        };

        public BaseDialog(Context context, int theme) {
            super(context, theme == 0 ? R.style.Theme_Sync_Dialog : theme);
            setContentView(getLayoutId());
            mTitle = (TextView) findViewById(R.id.lenovo_dialog_title);
            int[] ids = { R.id.button1, R.id.button2, R.id.button3 };
            for (int id : ids) {
                View button = findViewById(id);
                if (button != null) {
                    button.setOnClickListener(buttonHandler);
                }
            }
        }

        /**
         * The layout set as content view by the constructor.
         */
        protected int getLayoutId() {
            return R.layout.lenovo_dialog_message;
        }

        @Override
        public void setTitle(CharSequence title) {
            if (mTitle != null) {
                mTitle.setText(title);
                mTitle.setVisibility(View.VISIBLE);
            } else {
                super.setTitle(title);
            }
        }

        @Override
        public void setTitle(int titleId) {
            setTitle(getContext().getText(titleId));
        }

        /**
         * The button of BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL, or null if the
         * layout has none.
         */
        public Button getButtonById(int which) {
            switch (which) {
            case BUTTON_POSITIVE:
                return (Button) findViewById(R.id.button1);
            case BUTTON_NEGATIVE:
                return (Button) findViewById(R.id.button2);
            case BUTTON_NEUTRAL:
                return (Button) findViewById(R.id.button3);
            default:
                return null;
            }
        }

        private static int whichOf(int viewId) {
            if (viewId == R.id.button2) {
                return BUTTON_NEGATIVE;
            } else if (viewId == R.id.button3) {
                return BUTTON_NEUTRAL;
            }
            return BUTTON_POSITIVE;
        }

        protected void setButton(int which, CharSequence text,
                DialogInterface.OnClickListener listener) {
            Button button = getButtonById(which);
            if (button == null) {
                return;
            }
            button.setText(text);
            button.setTag(listener);
            button.setOnClickListener(buttonHandler);
            button.setVisibility(View.VISIBLE);
        }

        public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            setButton(BUTTON_POSITIVE, text, listener);
        }

        public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            setButton(BUTTON_POSITIVE, getContext().getText(textId), listener);
        }

        public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            setButton(BUTTON_NEGATIVE, text, listener);
        }

        public void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            setButton(BUTTON_NEGATIVE, getContext().getText(textId), listener);
        }
    }

    /**
     * A dialog showing one message in mText.
     */
    public static class MessageDialog extends BaseDialog {
        protected TextView mText;

        public MessageDialog(Context context, int theme) {
            super(context, theme);
            mText = (TextView) findViewById(R.id.lenovo_dialog_message_id);
        }

        public MessageDialog setMessage(CharSequence message) {
            mText.setText(message);
            return this;
        }

        public MessageDialog setMessage(int messageId) {
            mText.setText(messageId);
            return this;
        }
    }

    /**
     * A message dialog whose layout shows both the positive and the negative button.
     */
    public static class ConfirmDialog extends MessageDialog {

        public ConfirmDialog(Context context, int theme) {
            super(context, theme);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.lenovo_dialog_confirm;
        }
    }

    /**
     * A check list of the items getListItems gives; tapping a row toggles its item. The adapter's
     * items are the ListItem objects of mListItems.
     */
    public abstract static class ListDialog extends BaseDialog {
        protected ListItem[] mListItems;
        private ListView mList;
        private ItemAdapter mAdapter;

        /**
         * One row of the list: the text shown, the value it stands for and whether it is checked.
         */
        public static class ListItem {
            private String text;
            private String value;
            private boolean checked;

            public ListItem(String text, String value, boolean checked) {
                this.text = text;
                this.value = value;
                this.checked = checked;
            }

            public String getText() {
                return text;
            }

            public String getValue() {
                return value;
            }

            public boolean isChecked() {
                return checked;
            }

            public void setChecked(boolean checked) {
                this.checked = checked;
            }
        }

        public ListDialog(Context context, int theme) {
            super(context, theme);
            mListItems = getListItems();
            mList = (ListView) findViewById(R.id.lenovo_dialog_list_id);
            mAdapter = new ItemAdapter();
            mList.setAdapter(mAdapter);
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ListItem item = mListItems[position];
                    item.setChecked(!item.isChecked());
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        protected int getLayoutId() {
            return R.layout.lenovo_dialog_list;
        }

        public ListView getList() {
            return mList;
        }

        /**
         * The rows of the list, asked for once while the dialog is built.
         */
        public abstract ListItem[] getListItems();

        /**
         * Puts the items back to their state for a new choice.
         */
        public abstract void resetItemData();

        @Override
        public void show() {
            mAdapter.notifyDataSetChanged();
            super.show();
        }

        private class ItemAdapter extends BaseAdapter {
            @Override
            public int getCount() {
                return mListItems.length;
            }

            @Override
            public Object getItem(int position) {
                return mListItems[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(
                            R.layout.lenovo_dialog_list_item, parent, false);
                }
                ListItem item = mListItems[position];
                ((TextView) view.findViewById(R.id.lenovo_dialog_list_item_text))
                        .setText(item.getText());
                ((CheckBox) view.findViewById(R.id.lenovo_dialog_list_item_checkbox))
                        .setChecked(item.isChecked());
                return view;
            }
        }
    }

    /**
     * A dialog with a status line, one progress bar and its percentage; its positive button is
     * shown from the start.
     */
    public static class SingleProgressDialog extends BaseDialog {

        public SingleProgressDialog(Context context, int theme) {
            super(context, theme);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.lenovo_dialog_single_progress;
        }
    }
}
