/*
 * Turns sync task results (per-task counts, result codes and traffic figures) into localized text
 * for result dialogs, notifications and user log entries. newMessageBuilder picks a subclass by
 * the configured locale language, and the instance methods share the Context kept at construction.
 * The count-based build method is the core: buildWithHead, build(TaskInfo, Bundle),
 * buildSingleTaskMessage and buildMessage all route through it. Most outputs end in format, which
 * collapses repeated spaces and commas. buildResultMessage and buildContactResultMessage combine
 * per-task lines, merge or group notes and a traffic line, and buildUserLog fills a UserLog with
 * status, traffic and operation text.
 */
package com.lenovo.leos.cloud.sync.common.message;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.userlog.UserLog;
import com.lenovo.lps.cloud.sync.row.R;

import java.util.Locale;

/**
 * 同步结果界面提示语定制
 */
public class Messagebuilder extends Builder {

    /**
     * Read for locale checks and for getString calls made directly on the Context rather than
     * through the inherited helpers.
     */
    private Context context;

    protected Messagebuilder(Context context) {
        super(context.getResources());
        this.context = context;
    }

    /**
     * The choice rests on the language code only: "en" gets EnglishMessagebuilder, "uk" gets the
     * Ukrainian subclass, and every other language gets this base class.
     */
    public static Messagebuilder newMessageBuilder(Context context) {
        if (isEnglish(context)) {
            return new EnglishMessagebuilder(context);
        } else if(isLanguage(context, "uk")) {
            return new UkrainianMessageBuilder(context);
        } else {
            return new Messagebuilder(context);
        }
    }

    /**
     * Passes 0 for model id and operation type; the base build ignores both, but the Ukrainian
     * override reads them.
     */
    public String buildWithHead(String head, int add, int update, int delete) {
        return build(head, 0, 0, add, update, delete);
    }

    /**
     * The Bundle is not read here; only the add, update and delete counts and the task's type and
     * operation are passed on.
     */
    public String build(TaskInfo taskInfo, Bundle b) {
        int add = taskInfo.countOfAdd;
        int update = taskInfo.countOfUpdate;
        int delete = taskInfo.countOfDel;
        return build("", taskInfo.taskType, taskInfo.operationType, add, update, delete);
    }

    /**
     * The first three slots of nums are read as add, update and delete, but every slot counts
     * toward the zero check, so the Ukrainian subclass can pass group counts too. Example: nums =
     * (2, 0, 1) gives the insert text for 2, then ", " and the lowercased delete text for 1.
     */
    public String build(String head, int modelId, int mOpType, int... nums) {
        String res;
        int totalnum = 0;
        for (int num : nums) {
            totalnum += num;
        }
        // A zero total, including an empty nums, returns the no-change text without reading any
        // slot.
        if (totalnum == 0) {
            res = getString(R.string.result_nochange);
        } else {
            int add = nums[0], update = nums[1], delete = nums[2];
            StringBuffer ssb = new StringBuffer();
            if (add > 0) {
                String msg = getString(R.string.tip_insert_first_msg_3, add);
                ssb.append(msg);
            }
            if (update > 0) {
                // Only the first clause keeps its capital; later clauses are joined with ", " and
                // lowercased with Locale.ENGLISH, so the lowering does not depend on the device
                // locale.
                if (ssb.length() == 0) {
                    ssb.append(getString(R.string.tip_update_first_msg_3, update));
                } else {
                    ssb.append(", ");
                    ssb.append(getString(R.string.tip_update_first_msg_3, update).toLowerCase(Locale.ENGLISH));
                }
            }
            if (delete > 0) {
                if (ssb.length() == 0) {
                    ssb.append(getString(R.string.tip_delete_first_msg_3, delete));
                } else {
                    ssb.append(", ");
                    ssb.append(getString(R.string.tip_delete_first_msg_3, delete).toLowerCase(Locale.ENGLISH));
                }
            }

            // For Chinese the head becomes a prefix with no separator; other languages get it
            // appended after a space.
            if (!TextUtils.isEmpty(head)) {
                if (isLanguage(context, "zh")) {
                    ssb.insert(0, head);
                } else {
                    ssb.append(" ").append(head);
                }
            }
            res = format(ssb);
        }
        return res;
    }

    /**
     * Model ids 0, 1, 2 and 6 map to the phone-side merge text; any other id yields 0.
     */
    private int getCountLocalMergeMessage(int modelId) {
        return (modelId == 0 ? R.string.tip_merg_contact_phone
                : modelId == 1 ? R.string.tip_merg_sms_phone
                        : modelId == 2 ? R.string.tip_merg_calllog_phone : modelId == 6 ? R.string.tip_merg_mms_phone
                                : 0);
    }

    /**
     * Same id mapping as the phone-side lookup, but for the cloud-side merge text.
     */
    private int getCountCloudMergeMessage(int modelId) {
        return (modelId == 0 ? R.string.tip_merg_contact_cloud
                : modelId == 1 ? R.string.tip_merg_sms_cloud
                        : modelId == 2 ? R.string.tip_merg_calllog_cloud : modelId == 6 ? R.string.tip_merg_mms_cloud
                                : 0);
    }

    /**
     * Traffic is shown only for a successful task (result 0) that used some traffic and changed at
     * least one item.
     */
    protected boolean needShowFlow(TaskInfo taskInfo) {
        return (taskInfo.realFlow > 0 || taskInfo.flow > 0) && taskInfo.result == 0
                && (taskInfo.countOfAdd > 0 || taskInfo.countOfDel > 0 || taskInfo.countOfUpdate > 0);
    }

    /**
     * The defaults describe a failed restore with zero traffic and the no-change text; only result
     * 0 replaces the traffic and operate text. Example: taskType 1, operationType 1 and result 0
     * merge action_backup, head_sms and result_success into the status.
     */
    public UserLog buildUserLog(TaskInfo taskInfo, Bundle b) {
        int head = 0;
        int op = R.string.action_recovery;
        int result = R.string.result_failed;
        int tail = R.string.result_failed;
        UserLog log = new UserLog();
        log.setSuccess(false);
        log.setFlux(getLargeUnit(0));
        log.setOperate(getString(R.string.result_nochange));
        // Task types not listed leave head at 0, which merge writes out as the digit "0".
        if (taskInfo.taskType == 0) {
            head = R.string.head_contact;
        } else if (taskInfo.taskType == 1) {
            head = R.string.head_sms;
        } else if (taskInfo.taskType == 2) {
            head = R.string.head_calllog;
        } else if (taskInfo.taskType == 3) {
            head = R.string.head_app;
        } else if (taskInfo.taskType == 6) {
            head = R.string.head_mms;
        } else if (taskInfo.taskType == 7) {
            head = R.string.head_doc;
        } else if (taskInfo.taskType == 8) {
            head = R.string.head_calendar;
        }
        if (taskInfo.operationType == 1) {
            op = R.string.action_backup;
        }
        switch (taskInfo.result) {
        case 0:
            result = R.string.result_success;
            tail = result;
            log.setSuccess(true);
            // realFlow is preferred over flow whenever it is positive.
            if (needShowFlow(taskInfo)) {
                log.setFlux(getLargeUnit(taskInfo.realFlow > 0 ? taskInfo.realFlow : taskInfo.flow));
            }
            log.setOperate(build(taskInfo, b));
            break;
        case 1:
            result = R.string.result_cancel;
            tail = result;
            log.setCanceled(true);
            break;
        case -3:
        case -2:
        case 2:
        case 3:
        case 4:
            result = R.string.result_failed;
            tail = result;
            break;
        // Results 100 and 110 are marked successful but keep the failed tail and the default
        // traffic and operate text.
        case 100:
        case 110:
            log.setSuccess(true);
            break;
        default:
            result = R.string.result_failed;
            tail = result;
            break;
        }
        log.setStatusDescription(merge(op, R.string.left, head, R.string.right, tail));
        return log;
    }

    /**
     * Every piece except the exact text "SMS" is lowercased in the default locale. In
     * space-separated languages each piece is followed by a space, and format then collapses
     * doubled spaces. Example in English: (action_backup, left, head_sms, right, result_success)
     * yields the five texts joined by single spaces.
     */
    @Deprecated
    public String merge(int... args) {
        boolean blank = isBlankLanguage(context);
        StringBuffer buff = new StringBuffer();
        for (int s : args) {
            // small values are plain numbers, larger ones are string resource ids
            String str = s < 100000 ? Integer.toString(s) : getString(s);
            if (!"SMS".equals(str))
                str = str.toLowerCase(Locale.getDefault());
            if (blank) {
                buff.append(str).append(" ");
            } else {
                buff.append(str);
            }
        }
        return format(buff);
    }

    /**
     * Languages whose messages put spaces between words; any language not listed, such as zh, gets
     * no separators.
     */
    public static boolean isBlankLanguage(Context context) {
        return isLanguage(context, "en", "fr", "de", "ar", "es", "in", "it", "ms", "pt", "ro", "uk", "vi", "ru");
    }

    /**
     * Compares only the language part of the configuration locale, so "en" matches any English
     * region.
     */
    public static boolean isLanguage(Context context, String... nameArray) {
        String lang = context.getResources().getConfiguration().locale.getLanguage();
        for (String name : nameArray) {
            if (TextUtils.equals(lang, name))
                return true;
        }
        return false;
    }

    public static boolean isEnglish(Context context) {
        return isLanguage(context, "en");
    }

    /**
     * Binary units; GB is 2^30, which still fits in an int before it is widened to long.
     */
    private static final long KB = 1024;
    private static final long MB = 1024 * 1024;
    private static final long GB = 1024 * 1024 * 1024;

    public String toLargeUnit(long num) {
        return toLargeUnit(num, 2);
    }

    /**
     * The unit is chosen by thresholds: below MB it is KB, below GB it is MB, otherwise GB.
     * Example: 1,572,864 bytes is 1.5 MB, giving "1.50", a space in space-separated languages, and
     * then the unit_mb text. The number is formatted with the device locale, so the decimal mark
     * may be a comma.
     */
    public String toLargeUnit(long num, int dot) {
        String result = "";
        String endTag = "";
        // Without a Context no resources or locale are available, so the value is always given in
        // KB with US number formatting.
        if (context == null) {
            double instance = num / (KB * 1.0);
            result = String.format(Locale.US, "%." + dot + "f", instance);
            result = result + " KB";
        } else {
            double instance = num / (KB * 1.0);
            Locale locale = context.getResources().getConfiguration().locale;
            if (num < MB) {
                instance = num / (KB * 1.0);
                endTag = getString(R.string.unit_kb);
                result = String.format(locale, "%." + dot + "f", instance);
            } else if (num < GB) {
                instance = num / (MB * 1.0);
                endTag = getString(R.string.unit_mb);
                result = String.format(locale, "%." + dot + "f", instance);
            } else {
                instance = num / (GB * 1.0);
                endTag = getString(R.string.unit_gb);
                result = String.format(locale, "%." + dot + "f", instance);
            }
            result += isBlankLanguage(context) ? " " : "";
            result = result + endTag;
        }
        return result;
    }

    /**
     * 格式化字符串
     */
    public String format(Object sb) {
        // Only one comma or semicolon at the very end is removed, so text that ends in a newline
        // keeps a comma placed before it.
        String s1 = sb.toString();
        // 多空格替换为一个空格
        s1 = s1.replaceAll("[ ]+", " ");
        // 多个,替换成一个,
        s1 = s1.replaceAll("[,]+", ",");
        // 把最后为; ,替换为空
        s1 = s1.replaceAll("[,;]$", "");
        return s1;
    }

    /**
     * 从任务结果信息组装结果通知消息内容(联系人、短信、通话记录)
     */
    public String buildResultMessage(TaskInfo... taskInfos) {
        // Only checked tasks contribute. Per-task titles appear whenever more than one TaskInfo is
        // passed, even if only one is checked. operationType ends up as the last checked task's
        // value. Traffic totals add up every checked task, but the traffic line appears only if at
        // least one checked task passes needShowFlow.
        StringBuilder sb = new StringBuilder();
        // 合并数据的提示内容
        StringBuilder mergeMsgBuilder = new StringBuilder();
        // 流量花费总数
        int flowCost = 0;
        int realFlow = 0;
        int size = taskInfos.length;
        boolean isShowFlow = false;
        boolean showTitle = size > 1;
        int operationType = 0;
        for (TaskInfo taskInfo : taskInfos) {
            if (taskInfo.checked) {
                operationType = taskInfo.operationType;
                if (needShowFlow(taskInfo)) {
                    isShowFlow = true;
                }
                String[] msgStr = buildSingleTaskMessage(taskInfo, showTitle);
                sb.append('\n').append(msgStr[0]);
                if (!TextUtils.isEmpty(msgStr[1])) {
                    mergeMsgBuilder.append(msgStr[1]).append(',');
                }
                flowCost += taskInfo.flow;
                realFlow += taskInfo.realFlow;
            }
        }
        // 删除最后一个,
        if (mergeMsgBuilder.length() > 1) {
            mergeMsgBuilder.deleteCharAt(mergeMsgBuilder.length() - 1);
            sb.append('\n').append('\n').append(mergeMsgBuilder);
        }
        if (isShowFlow) {
            String flowSb = buildFlowMessage(flowCost, realFlow, operationType);
            if (!TextUtils.isEmpty(flowSb)) {
                sb.append('\n').append('\n').append(flowSb);
            }
        }
        // The result starts and ends with a newline, and each task line is preceded by one.
        return sb.append('\n').toString();
    }

    /**
     * Returns the task line and its merge note. Title text exists only for model ids 0, 1, 2 and
     * 6, but other ids still get the ": " prefix when titles are wanted. A failed task gets an
     * error tip and an empty merge note.
     */
    private String[] buildSingleTaskMessage(TaskInfo taskInfo, boolean withTaskTitle) {
        int taskResult = taskInfo.result;
        int countofLocalMerge = taskInfo.countOfLocalMerge;
        int countofCloudMerge = taskInfo.countOfCloudMerge;
        int modelId = taskInfo.taskType;
        StringBuilder sb = new StringBuilder();
        StringBuilder mergeSb = new StringBuilder();
        if (withTaskTitle) {
            switch (modelId) {
            case 0:
                sb.append(context.getString(R.string.contact_text));
                break;
            case 1:
                sb.append(context.getString(R.string.sms_text));
                break;
            case 2:
                sb.append(context.getString(R.string.calllog_text));
                break;
            case 6:
                sb.append(context.getString(R.string.mms_text));
                break;
            default:
                break;
            }
            sb.append(": ");
        }
        if (taskResult == 0) {
            sb.append(build(taskInfo, null));
            mergeSb.append(buildMergeMessage(modelId, countofLocalMerge, countofCloudMerge));
        } else {
            sb.append(getErrorTipMessage(taskResult, modelId, taskInfo.operationType));
        }
        return new String[] { sb.toString(), mergeSb.toString() };
    }

    /**
     * A newline follows the local note whenever that note exists, even if no cloud note comes
     * after it. Each note is merge(text, count, tail), so the count appears as a plain number
     * between the two resource texts.
     */
    private String buildMergeMessage(int modelId, int countofLocalMerge, int countofCloudMerge) {
        StringBuffer sb = new StringBuffer();
        int msgResId = 0;
        if (countofLocalMerge > 0) {
            msgResId = getCountLocalMergeMessage(modelId);
            sb.append(merge(msgResId, countofLocalMerge, R.string.tip_merg_last_msg));
        }
        if (sb.length() > 0) {
            sb.append("\n");
        }
        if (countofCloudMerge > 0) {
            msgResId = getCountCloudMergeMessage(modelId);
            sb.append(merge(msgResId, countofCloudMerge, R.string.tip_merg_last_msg));
        }
        return sb.toString();
    }

    /**
     * Starts from the first task's result and sets it to -1 if any checked task did not succeed.
     * Unchecked tasks are ignored, so if no checked task fails, the first task's code is kept even
     * when that task is unchecked.
     */
    private int getResult(TaskInfo[] taskInfos) {
        int taskResult = taskInfos[0].result;
        if (taskInfos.length > 0) {
            for (TaskInfo item : taskInfos) {
                if (item.checked) {
                    if (item.result != 0) {
                        taskResult = -1;
                    }
                }

            }
        }
        return taskResult;
    }

    /**
     * 组装标题
     */
    public String buildResultTitle(TaskInfo... taskInfos) {
        String s = null;
        int operationType = taskInfos[0].operationType;
        int result = getResult(taskInfos);
        boolean isBackupOpt = operationType == 1;
        switch (result) {
        case -3:
            s = getString(R.string.network_slow_message);
            break;
        case -1:
        case 100:
        case 110:
            s = getString(isBackupOpt ? R.string.dialog_backup_finish_title : R.string.dialog_regain_finish_title);
            break;
        case 0:
            s = getString(isBackupOpt ? R.string.backup_dialog_succsee_title : R.string.regain_dialog_succsee_title);
            break;
        case 4:
            s = getString(R.string.dialog_authorization_error_title);
            break;
        default:
            break;
        }
        return s;
    }

    /**
     * 组装联系人结果提示内容
     */
    public String buildContactResultMessage(TaskInfo taskInfo, Bundle resultBundle) {
        // Single-task form of buildResultMessage built on buildMessage, whose second element is
        // group-change text and is placed after a blank line. With the base buildMessage,
        // resultBundle must be non-null. Unlike buildResultMessage, the whole result passes
        // through format.
        StringBuffer sb = new StringBuffer();
        // 合并数据的提示内容
        StringBuffer mergeMsgBuilder = new StringBuffer();
        // 流量花费总数
        int flowCost = 0;
        int realFlow = 0;
        boolean isShowFlow = needShowFlow(taskInfo);
        String[] msgStr = buildMessage(taskInfo, resultBundle);
        sb.append('\n').append(msgStr[0]);
        if (!TextUtils.isEmpty(msgStr[1])) {
            mergeMsgBuilder.append(msgStr[1]).append(',');
        }
        flowCost += taskInfo.flow;
        realFlow += taskInfo.realFlow;
        // 删除最后一个,
        if (mergeMsgBuilder.length() > 1) {
            mergeMsgBuilder.deleteCharAt(mergeMsgBuilder.length() - 1);
            sb.append('\n').append('\n').append(mergeMsgBuilder);
        }
        if (isShowFlow) {
            String flowSb = buildFlowMessage(flowCost, realFlow, taskInfo.operationType);
            if (!TextUtils.isEmpty(flowSb)) {
                sb.append('\n').append('\n').append(flowSb);
            }
        }
        return format(sb.append('\n'));
    }

    /**
     * On success, the item line uses buildWithHead with a header, or the no-change text when
     * nothing changed, and merge notes follow on a new line. Group counts come from the Bundle,
     * default to 0 and build the second element. On failure there is only the error tip and an
     * empty group text.
     */
    protected String[] buildMessage(TaskInfo taskInfo, Bundle resultBundle) {
        int taskResult = taskInfo.result;
        int countofAdd = taskInfo.countOfAdd;
        int countofUpdate = taskInfo.countOfUpdate;
        int countofDel = taskInfo.countOfDel;
        int countofLocalMerge = taskInfo.countOfLocalMerge;
        int countofCloudMerge = taskInfo.countOfCloudMerge;
        int modelId = taskInfo.taskType;
        int countOfGroupAdd = resultBundle.getInt("countOfGroupAdd", 0);
        int countOfGroupUpdate = resultBundle.getInt("countOfGroupUpdate", 0);
        int countOfGroupDelete = resultBundle.getInt("countOfGroupDelete", 0);
        StringBuffer sb = new StringBuffer();
        StringBuffer mergeSb = new StringBuffer();
        StringBuffer groupMsgSb = new StringBuffer();
        if (taskResult == 0) {
            if ((countofAdd + countofDel + countofUpdate) > 0) {
                String headMsg = getSuccessMessageHeader(modelId, taskInfo.operationType);
                sb.append(buildWithHead(headMsg, countofAdd, countofUpdate, countofDel));
            } else {
                sb.append(getDataNoChangeMessage(modelId, taskInfo.operationType));
            }
            mergeSb.append(buildMergeMessage(modelId, countofLocalMerge, countofCloudMerge));
            if (mergeSb.length() > 0) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(mergeSb);
            }
            if ((countOfGroupAdd + countOfGroupUpdate + countOfGroupDelete) > 0) {
                String headMsg = getGroupSuccessMessageHeader(taskInfo.operationType);
                groupMsgSb.append(buildWithHead(headMsg, countOfGroupAdd, countOfGroupUpdate, countOfGroupDelete));
            }
        } else {
            sb.append(getErrorTipMessage(taskResult, modelId, taskInfo.operationType));
        }
        return new String[] { sb.toString(), groupMsgSb.toString() };
    }
}
