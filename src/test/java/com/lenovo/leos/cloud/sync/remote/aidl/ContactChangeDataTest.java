package com.lenovo.leos.cloud.sync.remote.aidl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.AppProcessRunner;

import android.os.Parcel;

@RunWith(AppProcessRunner.class)
public class ContactChangeDataTest {

    @Test
    public void parcelKeepsEveryCountInItsPlace() {
        ContactChangeData data = new ContactChangeData();
        data.setResult(ContactChangeData.RESULT_NOT_LOGIN);
        data.setLocalAddCount(1);
        data.setLocalDiffCount(2);
        data.setLocalDelCount(3);
        data.setCloudAddCount(4);
        data.setCloudDiffCount(5);
        data.setCloudDelCount(6);

        Parcel parcel = Parcel.obtain();
        data.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ContactChangeData read = ContactChangeData.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(ContactChangeData.RESULT_NOT_LOGIN, read.getResult());
        assertEquals(1, read.getLocalAddCount());
        assertEquals(2, read.getLocalDiffCount());
        assertEquals(3, read.getLocalDelCount());
        assertEquals(4, read.getCloudAddCount());
        assertEquals(5, read.getCloudDiffCount());
        assertEquals(6, read.getCloudDelCount());
    }
}
