/*
 * Holds the state of one one-key task: its id, status, progress, result, completion message and
 * completion Bundle. It can cross process boundaries as a Parcelable. Only those six values are
 * written to a Parcel, so a copy rebuilt by CREATOR has task and lcptask both null. The loggers
 * read finishBundle's "result" and "realFlow" entries and the message field.
 */
package com.lenovo.leos.cloud.sync.onekey.manager.vo;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.sync.common.task.Task;

import java.io.Serializable;

/**
 * 一键备份恢复任务信息类，保存任务状态，结果，进度
 * 
 */
public class TaskInfo implements Parcelable, Serializable{
    
    private static final long serialVersionUID = -1550061972322330014L;
    
    /** 任务ID */
    public String _id;
    
    /** 任务 */
    public Task task;
    /**
     * Like task, this reference is never written to the Parcel and is lost on unparcelling.
     */
    public LCPSyncAPI lcptask;
    
    /** 任务状态 */
    public int status;
    
    /** 任务进度 */
    public int progress;

    /** 任务结果 */
    public int result;

    /** 任务完成时的通知消息 */
    public String message;

    /** 任务完成的返回值，包括：完成度，备份恢复总数等 */
    public Bundle finishBundle;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the reads in createFromParcel exactly. Reordering either
        // side shifts every later value into the wrong field.
        dest.writeString(_id);
        dest.writeInt(status);
        dest.writeInt(progress);
        dest.writeInt(result);
        dest.writeString(message);
        dest.writeBundle(finishBundle);
    }
    
    public static final Parcelable.Creator<TaskInfo> CREATOR = new Creator<TaskInfo>() {

        @Override
        public TaskInfo createFromParcel(Parcel source) {
            TaskInfo info = new TaskInfo();
            info._id = source.readString();
            info.status = source.readInt();
            info.progress = source.readInt();
            info.result = source.readInt();
            info.message = source.readString();
            info.finishBundle = source.readBundle();
            return info;
        }

        @Override
        public TaskInfo[] newArray(int size) {
            return new TaskInfo[size];
        }
    };

    @Override
    public String toString() {
        // Prints task but not lcptask.
        return "TaskInfo [_id=" + _id + ", task=" + task + ", status=" + status + ", progress=" + progress + ", result="
                + result + ", message=" + message + ", finishBundle=" + finishBundle + "]";
    }

}
