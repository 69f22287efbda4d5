/*
 * Turns numeric result codes, data-model ids and operation types into localized user-facing text
 * taken from the app's string resources. Every lookup goes through the two getString helpers,
 * using the Resources handed to the constructor. getErrorTipMessage dispatches on the result code
 * and hands off to per-model helpers, which choose a resource by model id and then by operation;
 * an unknown model id gives null. buildFlowMessage builds a traffic-saving sentence from the
 * action word, a size string from Devices and a random figure.
 */
package com.lenovo.leos.cloud.sync.common.message;

import android.content.res.Resources;

import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.lps.cloud.sync.row.R;

// Model ids: 0 contacts, 1 SMS, 2 call log, 6 MMS; operation type 1 is backup, anything else recovery.
public class Builder {
    
    public static final String KEY_RESULT_GROUP_UPDATE = "countOfGroupUpdate";
    public static final String KEY_RESULT_GROUP_DELETE = "countOfGroupDelete";
    public static final String KEY_RESULT_GROUP_ADD = "countOfGroupAdd";
    
    
    
    /**
     * Source of every string the class returns; subclasses reach it through the getString helpers.
     */
    protected final Resources resources;
    
    public Builder(Resources resources) {
        this.resources = resources;
    }    
    
    /**
     * A resource id of 0 returns an empty string instead of being looked up, because 0 is never a
     * valid Android resource id.
     */
    protected final String getString(int resId) {
        String msg = "";
        if (resId != 0) {
            msg = resources.getString(resId);
        }
        return msg;
    }
    
    /**
     * Unlike the single-argument form, this one has no zero-id guard; the arguments fill the
     * placeholders of the resource's format string in order.
     */
    protected final String getString(int resId, Object... formatArgs) {
        return resources.getString(resId, formatArgs);
    }
    
    /**
     * Uses the same table as getDataNoChangeMessage but is public, and returns null for a model id
     * outside the four handled ones. For example, model 2 with type 3 falls to the else branch and
     * yields the call-log recovery text.
     */
    public String buildDataNoChangeMessage(int modelId, int mOpType) {
        String modelStr = null;
        if (modelId == 0) {
            if (mOpType == 1) {
                modelStr = getString(R.string.contact_no_backup_increment);
            } else {
                modelStr = getString(R.string.contact_no_recovery_increment);
            }
        } else if (modelId == 1) {
            if (mOpType == 1) {
                modelStr = getString(R.string.sms_no_backup_increment);
            } else {
                modelStr = getString(R.string.sms_no_recovery_increment);
            }
        }else if (modelId == 2) {
            if (mOpType == 1) {
                modelStr = getString(R.string.calllog_no_backup_increment);
            } else {
                modelStr = getString(R.string.calllog_no_recovery_increment);
            }
        }else if (modelId == 6) {
            if (mOpType == 1) {
                modelStr = getString(R.string.mms_no_backup_increment);
            } else {
                modelStr = getString(R.string.mms_no_recovery_increment);
            }
        }        
        return modelStr;
    }
    
    /**
     * Codes -2 and 2 share the system-error text, while 1, 100 and 110 return straight from their
     * helpers. Any code not listed leaves the empty string. If a lookup throws, even inside a
     * delegated helper, the network-not-connected text is returned instead. Example: code 110 with
     * task 0 and operation 1 gives the contact backup no-data text.
     */
    protected String getErrorTipMessage(int resultCode, int taskType, int operationType) {
        String msg = "";
        try {
            switch (resultCode) {
            case -2:
            case 2:
                return getSystemErrorMessage(taskType, operationType);
            case 3:
                msg = getString(R.string.net_not_connect);
                break;
            case -3:
                msg = getString(R.string.network_slow_message);
                break;
            case 4:
                msg = getString(R.string.dialog_authorization_error_message);
                break;
            case 1:
                return getString(R.string.cancel);
            case 100:
                return getDataNoChangeMessage(taskType, operationType);
            case 110:
                return getNoDataMessage(taskType, operationType);
            case 6:
                msg = getString(R.string.tip_common_system_error);
                break;
            }
        } catch (Exception e) {
            msg = getString(R.string.net_not_connect);
        }
        return msg;
    }
    

    /**
     * Text for result code 100; it picks by task type and then by operation, and gives null for
     * other task types.
     */
    protected String getDataNoChangeMessage(int taskType, int operationType) {
        String modelStr = null;
        if (taskType == 0) {
            if (operationType == 1) {
                modelStr = getString(R.string.contact_no_backup_increment);
            } else {
                modelStr = getString(R.string.contact_no_recovery_increment);
            }
            
        } else if (taskType == 1) {
            if (operationType == 1) {
                modelStr = getString(R.string.sms_no_backup_increment);
            } else {
                modelStr = getString(R.string.sms_no_recovery_increment);
            }
            
        }else if (taskType == 2) {
            if (operationType == 1) {
                modelStr = getString(R.string.calllog_no_backup_increment);
            } else {
                modelStr = getString(R.string.calllog_no_recovery_increment);
            }            
        }else if (taskType == 6) {
            if (operationType == 1) {
                modelStr = getString(R.string.mms_no_backup_increment);
            } else {
                modelStr = getString(R.string.mms_no_recovery_increment);
            }            
        }
        
        return modelStr;
    }
     
    /**
     * Text for result codes 2 and -2; it gives null when the task type is not one of the four
     * handled.
     */
    protected String getSystemErrorMessage(int taskType, int operationType) {
        String modelStr = null;        
        if (taskType == 0) {
            if (operationType == 1) {
                modelStr = getString(R.string.tip_contact_backup_error);
            } else {
                modelStr = getString(R.string.tip_contact_regain_error);
            }
            
        } else if (taskType == 1) {
            if (operationType == 1) {
                modelStr = getString(R.string.tip_sms_backup_error);
            } else {
                modelStr = getString(R.string.tip_sms_regain_error);
            }
            
        }else if (taskType == 2) {
            if (operationType == 1) {
                modelStr = getString(R.string.tip_calllog_backup_error);
            } else {
                modelStr = getString(R.string.tip_calllog_regain_error);
            }
            
        }else if (taskType == 6) {
            if (operationType == 1) {
                modelStr = getString(R.string.tip_mms_backup_error);
            } else {
                modelStr = getString(R.string.tip_mms_regain_error);
            }
            
        }        
        return modelStr;
    }
    
    /**
     * Text for result code 110, meaning nothing to process; it uses the same dispatch and the same
     * null fallback as the other helpers.
     */
    protected String getNoDataMessage(int taskType, int operationType) {
        String modelStr = null;        
        if (taskType == 0) {
            if (operationType == 1) {
                modelStr = getString(R.string.tip_contact_backup_no_number);
            } else {
                modelStr = getString(R.string.tip_contact_regain_no_number);
            }
            
        } else if (taskType == 1) {
            if (operationType == 1) {
                modelStr = getString(R.string.tip_sms_backup_no_number);
            } else {
                modelStr = getString(R.string.tip_sms_regain_no_number);
            }
            
        }else if (taskType == 2) {
            if (operationType == 1) {
                modelStr = getString(R.string.tip_calllog_backup_no_number);
            } else {
                modelStr = getString(R.string.tip_calllog_regain_no_number);
            }            
        }else if (taskType == 6) {
            if (operationType == 1) {
                modelStr = getString(R.string.tip_mms_backup_no_number);
            } else {
                modelStr = getString(R.string.tip_mms_regain_no_number);
            }            
        }
        
        return modelStr;
    }  
    
    /**
     * Heading for a success message. Operation 1 chooses the cloud-side text and any other value
     * the phone-side text; unknown task types give null.
     */
    public String getSuccessMessageHeader(int taskType, int operationType) {
        String modelStr = null;
        if (taskType == 0) {
            modelStr = (operationType == 1 ? getString(R.string.tip_contact_cloud_3) : getString(R.string.tip_contact_phone_3));                        
        } else if (taskType == 1) {
            modelStr = (operationType == 1 ? getString(R.string.tip_sms_cloud_3) : getString(R.string.tip_sms_phone_3));
        }else if (taskType == 2) {
            modelStr = (operationType == 1 ? getString(R.string.tip_calllog_cloud_3) : getString(R.string.tip_calllog_phone_3));
        }else if (taskType == 6) {
            modelStr = (operationType == 1 ? getString(R.string.tip_mms_cloud) : getString(R.string.tip_mms_phone));
        }
        return modelStr;        
    }
    
    protected String getLargeUnit(long realFlow) {
        int unitLength = 0;
        return Devices.toLargeUnit(realFlow, unitLength);
    }
    
    /**
     * Returns a random whole number from 80 to 90 inclusive. Math.random()*10 lies in [0,10),
     * rounding gives 0 to 10, and 80 is added. For example, 0.37 gives 3.7, which rounds to 4 and
     * returns "84". Each call can give a different value.
     */
    protected static String calculateSpareFlux() {
        return String.valueOf(Math.round(Math.random() * 10) + 80);
    }
    
    /**
     * Returns an empty string whenever realFlow is below 1024, because integer division then gives
     * 0 or less. For example, 1023 gives 0 and is dropped, while 2048 gives 2 and goes on to build
     * the message.
     */
    public String buildFlowMessage(long flow, long realFlow, final int operationType) {
        //最小值为1
        if ((realFlow/1024)<1) {
            return "";
        }
        
        // The four arguments fill the placeholders of tip_zip_message in this order: action word,
        // formatted size, same-app note, random figure. Reordering them changes the sentence.
        return getString(R.string.tip_zip_message, 
                getActionMessage(operationType),
                getLargeUnit(realFlow), 
                getString(R.string.common_save_flow_same_app), 
                calculateSpareFlux());
    }
    
    /**
     * Operation 1 maps to the backup word; every other value maps to recovery.
     */
    protected String getActionMessage(int operationType) {
        return operationType == 1 ? getString(R.string.action_backup) : getString(R.string.action_recovery);
    }
    
    /**
     * Group version of the success heading, chosen only by operation type.
     */
    public String getGroupSuccessMessageHeader(int operationType) {
        return (operationType == 1 ? getString(R.string.tip_group_cloud_3) : getString(R.string.tip_group_phone_3));
    }

}
