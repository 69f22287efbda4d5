/*
 * Declares how sync code gets the phone's contact changes since the last sync: as a cached result
 * that can be marked stale and rebuilt, or as a fresh version-based query.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.manager;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.LocalChange;

public interface ContactMetadataManager {
	
    public abstract void resetLastestLocalChange();


    public abstract LocalChange getLastestLocalChange(Context context);


    public abstract LocalChange getLastestLocalChange(Context context,
            Task parentTask);

    public abstract LocalChange queryLocalChangeByVersion(Context context, Task parentTask);

}
