/*
 * Keeps one process-wide cache of display counts as strings, keyed by the DATA_KEY constants:
 * contacts, SMS, call logs, apps, the username and pending contact changes. After each value
 * changes, it pushes the whole cache to registered listeners. Public load and reload methods wrap
 * private doLoad steps in a Runnable handed to WeakRunUtil.execute. Each doLoad step queries a
 * util class, stores the result and calls notifyDataChange, so a reload covering several modules
 * fires one notification per stored key. The reloadEmpty methods refetch only keys whose value is
 * null or empty.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.impl.ContactMetadataManagerImpl;
import com.lenovo.leos.cloud.sync.app.utils.AppUtil;
import com.lenovo.leos.cloud.sync.calllog.util.CalllogUtil;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.util.WeakRunUtil;
import com.lenovo.leos.cloud.sync.contact.service.ContactPrepareService;
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil;
import com.lenovo.leos.cloud.sync.sms.util.SmsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class StatisticsInfoDataSource {
    public final static String TAG = "StatisticsInfoDataSource";

    public final static String DATA_KEY_USERNAME = "USERNAME";
    public final static String DATA_KEY_CONTACTS_LOCAL = "CONTACTS_LOCAL";
    public final static String DATA_KEY_CONTACTS_REMOTE = "CONTACTS_REMOTE";
    public final static String DATA_KEY_CONTACTS_SIM = "CONTACTS_SIM";
    public final static String DATA_KEY_CONTACTS_TRIPLE = "CONTACTS_TRIPLE";
    public final static String DATA_KEY_APP_LOCAL = "APP_LOCAL";
    public final static String DATA_KEY_APP_REMOTE = "APP_REMOTE";
    public final static String DATA_KEY_APP_DATA_REMOTE = "APP_DATA_REMOTE";
    public final static String DATA_KEY_MMS_LOCAL = "MMS_LOCAL";
    public final static String DATA_KEY_MMS_REMOTE = "MMS_REMOTE";
    public final static String DATA_KEY_SMS_LOCAL = "SMS_LOCAL";
    public final static String DATA_KEY_SMS_REMOTE = "SMS_REMOTE";
    public final static String DATA_KEY_PHOTO_LOCAL = "PHOTO_LOCAL";
    public final static String DATA_KEY_PHOTO_REMOTE = "PHOTO_REMOTE";
    public final static String DATA_KEY_CALENDAR_LOCAL = "CALENDAR_LOCAL";
    public final static String DATA_KEY_CALENDAR_REMOTE = "CALENDAR_REMOTE";
    public final static String DATA_KEY_CALLLOG_LOCAL = "CALLLOG_LOCAL";
    public final static String DATA_KEY_CALLLOG_REMOTE = "CALLLOG_REMOTE";
    public final static String DATA_KEY_DOC_LOCAL = "DOC_LOCAL";
    public final static String DATA_KEY_DOC_REMOTE = "DOC_REMOTE";
    public final static String DATA_KEY_PREPARE_OPERATE_BACKUP_LOCAL = "PREPARE_OPERATE_BACKUP";
    public final static String DATA_KEY_PREPARE_OPERATE_RESTORE_LOCAL = "PREPARE_OPERATE_RESTORE";
    public final static String DATA_KEY_COMBINE_LOCAL = "COMBINE_LOCAL";

    private Context context;

    /**
     * Listeners keyed by a caller-chosen name; registering again under the same key replaces the
     * earlier listener rather than adding a second one.
     */
    private Map<String, DataChangeListener> listenerMap = Collections.synchronizedMap(new HashMap<String, DataChangeListener>());
    /**
     * Counts are kept as strings. Some loaders turn a null query result into "", while others
     * store the result as returned, so readers should treat both null and "" as not loaded, as the
     * reloadEmpty methods do with TextUtils.isEmpty.
     */
    private Map<String, String> statisticsData = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * A read-only view over statisticsData, not a copy, so listeners see later puts through the
     * same map object but cannot write to it.
     */
    private Map<String, String> unmodifiedStatisticsData = Collections.unmodifiableMap(statisticsData);

    private static StatisticsInfoDataSource single = null;


    private StatisticsInfoDataSource(Context context) {
        this.context = context;
    }

    /**
     * The context matters only on the first successful call. If that call passes context A, a
     * later call with context B returns the instance still holding A. A null context throws only
     * while no instance exists yet.
     */
    public static synchronized StatisticsInfoDataSource getInstance(Context context) {
        if (single == null && context == null) {
            throw new IllegalArgumentException("argument context must not be null!");
        }
        if (single == null) {
            single = new StatisticsInfoDataSource(context);
        }
        return single;
    }

    /**
     * Local and cloud counts run in one runnable in that order, so listeners receive two
     * notifications, local first.
     */
    public void reloadContactData() {
        WeakRunUtil.execute(new Runnable() {
			
			@Override
			public void run() {
				doLoadLocalContactNumber();
				doLoadCloudContactNumber();
			}
		});
    }

    public void reloadSmsData() {
        WeakRunUtil.execute(new Runnable() {
			
			@Override
			public void run() {
				doLoadLocalSmsNumber();
				doLoadCloudSmsNumber();
			}
		});
    }

    public void reloadAppData() {
        WeakRunUtil.execute(new Runnable() {
			
			@Override
			public void run() {
				doLoadLocalAppNumber();
				doLoadCloudAppNumber();
				doLoadCloudAppDataNumber();
			}
		});

    }

    public void reloadCalllogData() {
        WeakRunUtil.execute(new Runnable() {
			
			@Override
			public void run() {
				doLoadLocalCalllogNumber();
				doLoadCloudCalllogNumber();
			}
		});
    }

    /**
     * Contacts and username are always fetched. The SMS, call log and app flags are read inside
     * the runnable, so they take the Config values at run time, not at call time.
     */
    public void reloadCloudData() {
        WeakRunUtil.execute(new Runnable() {
			
			@Override
			public void run() {
				doLoadUsername();
				doLoadCloudContactNumber();
				if (Config.isSmsEnabled()) {
					doLoadCloudSmsNumber();
				}
				if (Config.isCalllogEnabled()) {
					doLoadCloudCalllogNumber();
				}
				if (Config.isAppEnabled()) {
					doLoadCloudAppNumber();
					doLoadCloudAppDataNumber();
				}

			}
		});
    }

    /**
     * Local counterpart of reloadCloudData; under the app flag only the local app count is loaded,
     * since apps here have no separate local data count.
     */
    public void reloadLocalData() {
        WeakRunUtil.execute(new Runnable() {
			
			@Override
			public void run() {
				doLoadUsername();
				doLoadLocalContactNumber();
				if (Config.isSmsEnabled()) {
					doLoadLocalSmsNumber();
				}
				if (Config.isCalllogEnabled()) {
					doLoadLocalCalllogNumber();
				}
				if (Config.isAppEnabled()) {
					doLoadLocalAppNumber();
				}
			}
		});
    }

	/**
	 * Full refresh: pending contact changes, username, then local counts, then cloud counts, with
	 * both app loads last under the app flag. SIM and triple contact counts are loaded only here.
	 */
	public void reloadData() {
        WeakRunUtil.execute(new Runnable() {
			
			@Override
			public void run() {
				// This call schedules its own runnable, so its result may arrive before or after
				// the loads that follow.
				doLoadContactBubbleNumber();
				doLoadUsername();
		        doLoadLocalContactNumber();
		        doLoadSimContactNumber();
		        doLoadTripleContactNumber();
				if (Config.isSmsEnabled()) {
					doLoadLocalSmsNumber();
				}
				if (Config.isCalllogEnabled()) {
					doLoadLocalCalllogNumber();
				}
		        doLoadCloudContactNumber();
				if (Config.isSmsEnabled()) {
					doLoadCloudSmsNumber();
				}
				if (Config.isCalllogEnabled()) {
					doLoadCloudCalllogNumber();
				}
				if (Config.isAppEnabled()) {
					doLoadLocalAppNumber();
					doLoadCloudAppNumber();
					doLoadCloudAppDataNumber();
				}
			}
		});
    }
    
    /**
     * Fills the pending backup and restore counts only when the signed-in user matches the user
     * stored for the last contact sync and a server version of at least 1 was stored. Otherwise it
     * stores "" for both keys and notifies once. Both branches end in exactly one
     * notifyDataChange.
     */
    @SuppressWarnings("deprecation")
	public void doLoadContactBubbleNumber() {
		WeakRunUtil.execute(new Runnable() {
			@Override
			public void run() {
                String currentUserName = Utility.getUserName(context);
                String lastSyncUser = SettingTools.readString(context, "CONTACT_LAST_SYNC_USER", ""); 
                Long lastSyncVersion = SettingTools.readLong(context, "CONTACT_LAST_SYNC_SERVER_VERSION2", -1L);
                // Example: never synced, so the stored version is the default -1 and the check
                // fails, giving empty values. A stored user of "Bob" with a current user of "bob"
                // passes, because the match ignores case.
                if(TextUtils.isEmpty(currentUserName)  || TextUtils.isEmpty(lastSyncUser)  
                		|| !currentUserName.equalsIgnoreCase(lastSyncUser) || lastSyncVersion < 1){
                	statisticsData.put(DATA_KEY_PREPARE_OPERATE_BACKUP_LOCAL, "");
                	statisticsData.put(DATA_KEY_PREPARE_OPERATE_RESTORE_LOCAL, "");
                	notifyDataChange();
                	return;
                }

                ContactPrepareService contactService = ContactPrepareService.getInterfaces(true);
                // Each count starts at 0 and stays 0 if its query throws, so listeners get "0"
                // rather than a missing key on failure.
                int prepareBackupSize = 0;
                int prepareReStoreSize = 0;
                try {
                	prepareBackupSize = contactService.getPrepareLocalSize(context);
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error e) {}
				// The backup count is stored before the restore query runs, so a failing restore
				// query does not lose it.
				statisticsData.put(DATA_KEY_PREPARE_OPERATE_BACKUP_LOCAL, String.valueOf(prepareBackupSize));
                try {
                	prepareReStoreSize = contactService.getPrepareCloudSize(context);
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error e) {}
				statisticsData.put(DATA_KEY_PREPARE_OPERATE_RESTORE_LOCAL, String.valueOf(prepareReStoreSize));
				notifyDataChange();
			}
		});
    }

    /**
     * Reads straight from the cache without starting any load; returns null while the key has
     * never been put.
     */
    public String getLocalCombineNumber() {
        return statisticsData.get(DATA_KEY_COMBINE_LOCAL);
    }

    /**
     * The network check runs inside the runnable. Unlike reloadCloudData, no Config flags are
     * checked here, so every empty cloud key is refetched.
     */
    public void reloadEmptyCloudData() {
        WeakRunUtil.execute(new Runnable() {
			
			@Override
			public void run() {
				boolean networkConnected = Utility.isNetworkConnected(context);
				if(!networkConnected){
					return;
				}
				String username = statisticsData.get(DATA_KEY_USERNAME);
				if(TextUtils.isEmpty(username)){
					doLoadUsername();
				}
				String contactRemoteNumber = statisticsData.get(DATA_KEY_CONTACTS_REMOTE);
				if(TextUtils.isEmpty(contactRemoteNumber)){
					doLoadCloudContactNumber();
				}
				String smsRemoteNumber = statisticsData.get(DATA_KEY_SMS_REMOTE);
				if(TextUtils.isEmpty(smsRemoteNumber)){
					doLoadCloudSmsNumber();
				}
				String calllogRemoteNumber = statisticsData.get(DATA_KEY_CALLLOG_REMOTE);
				if(TextUtils.isEmpty(calllogRemoteNumber)){
					doLoadCloudCalllogNumber();
				}
				String appRemoteNumber = statisticsData.get(DATA_KEY_APP_REMOTE);
				if(TextUtils.isEmpty(appRemoteNumber)){
					doLoadCloudAppNumber();
				}
				String appDataRemoteNumber = statisticsData.get(DATA_KEY_APP_DATA_REMOTE);
				if(TextUtils.isEmpty(appDataRemoteNumber)){
					doLoadCloudAppDataNumber();
				}
			}
		});
    }

    /**
     * The network check and the empty test run on the caller's thread; only the fetch itself is
     * scheduled.
     */
    public void reloadEmptyCloudContactData() {
    	boolean networkConnected = Utility.isNetworkConnected(context);
    	if(!networkConnected){
    		return;
    	}
        String contactRemoteNumber = statisticsData.get(DATA_KEY_CONTACTS_REMOTE);
        if (TextUtils.isEmpty(contactRemoteNumber)) {
            loadCloudContactNumber();
        }
    }
    
    public void reloadEmptyCloudCalllogData() {
    	boolean networkConnected = Utility.isNetworkConnected(context);
    	if(!networkConnected){
    		return;
    	}
        String calllogRemoteNumber = statisticsData.get(DATA_KEY_CALLLOG_REMOTE);
        if (TextUtils.isEmpty(calllogRemoteNumber)) {
            loadCloudCalllogNumber();
        }
    }
    
    /**
     * SMS and call log are tested separately, and each missing one schedules its own runnable.
     */
    public void reloadEmptyCloudInfomationData() {
    	boolean networkConnected = Utility.isNetworkConnected(context);
    	if(!networkConnected){
    		return;
    	}
        String smsRemoteNumber = statisticsData.get(DATA_KEY_SMS_REMOTE);
        if (TextUtils.isEmpty(smsRemoteNumber)) {
            loadCloudSmsNumber();
        }
        String calllogRemoteNumber = statisticsData.get(DATA_KEY_CALLLOG_REMOTE);
        if (TextUtils.isEmpty(calllogRemoteNumber)) {
            loadCloudCalllogNumber();
        }
    }
    
    public void reloadEmptyCloudSmsData() {
    	boolean networkConnected = Utility.isNetworkConnected(context);
    	if(!networkConnected){
    		return;
    	}
        String smsRemoteNumber = statisticsData.get(DATA_KEY_SMS_REMOTE);
        if (TextUtils.isEmpty(smsRemoteNumber)) {
            loadCloudSmsNumber();
        }
    }


    public void reloadEmptyCloudAppData() {
    	boolean networkConnected = Utility.isNetworkConnected(context);
    	if(!networkConnected){
    		return;
    	}
        String appRemoteNumber = statisticsData.get(DATA_KEY_APP_REMOTE);
        if (TextUtils.isEmpty(appRemoteNumber)) {
            loadCloudAppNumber();
        }
    }

    /**
     * No network check here, unlike the cloud variants; the load goes through loadUsername.
     */
    public void reloadEmptyUsername() {
        String username = statisticsData.get(DATA_KEY_USERNAME);
        if (TextUtils.isEmpty(username)) {
            loadUsername();
        }
    }
    
    /**
     * Stores the query result as returned, with no null-to-empty conversion, as for the SIM,
     * triple and local call log counts.
     */
    private void doLoadLocalContactNumber() {
        statisticsData.put(DATA_KEY_CONTACTS_LOCAL, ContactUtil.doQueryLocalContactNumber(context));
        notifyDataChange();
    }
    
    private void doLoadSimContactNumber() {
        statisticsData.put(DATA_KEY_CONTACTS_SIM, ContactUtil.doQuerySimContactNumber(context));
        notifyDataChange();
    }
    
    private void doLoadTripleContactNumber() {
        statisticsData.put(DATA_KEY_CONTACTS_TRIPLE, ContactUtil.doQueryTripleContactNumber(context));
        notifyDataChange();
    }

    public void loadLocalContactNumber() {
        WeakRunUtil.execute(new Runnable() {
			@Override
			public void run() {
				doLoadLocalContactNumber();
			}
		});
    }
    
    /**
     * Delegates with a null second argument; it neither touches the cache nor notifies listeners.
     */
    public void queryLocalChangeByVersion() {
    	WeakRunUtil.execute(new Runnable() {
    		
    		@Override
    		public void run() {
    			ContactMetadataManagerImpl.getInstance().queryLocalChangeByVersion(context, null);
    		}
    	});
    }

    private void doLoadLocalSmsNumber() {
        String localSmsNumber = SmsUtil.doQueryLocalSmsNumber(context);
        statisticsData.put(DATA_KEY_SMS_LOCAL, localSmsNumber != null ? localSmsNumber : "");
        notifyDataChange();
    }

    public void loadLocalSmsNumber() {
        WeakRunUtil.execute(new Runnable() {

            @Override
            public void run() {
                doLoadLocalSmsNumber();
            }
        });

    }
    
    /**
     * Runs synchronously on the caller's thread. Besides caching the username, it passes the user
     * id to ReaperUtil before notifying.
     */
    public void doLoadUsername() {
        String username = Utility.getUserName(context);
        statisticsData.put(DATA_KEY_USERNAME, username);
        
        String userId = Utility.getUserId(context);
        ReaperUtil.setUserId(userId);
        notifyDataChange();
    }

    public void loadUsername() {
    	// Uses ThreadUtil.runOnNewThread rather than WeakRunUtil, unlike the other load methods.
    	ThreadUtil.runOnNewThread(new Runnable() {
			
			@Override
			public void run() {
				doLoadUsername();
			}
		});
    }

    private void doLoadLocalAppNumber() {
        String localAppNumber = AppUtil.doQueryLocalAppNumber(context);
        statisticsData.put(DATA_KEY_APP_LOCAL, localAppNumber != null ? localAppNumber : "");
        notifyDataChange();
    }

    public void loadLocalAppNumber() {
        WeakRunUtil.execute(new Runnable() {

            @Override
            public void run() {
                doLoadLocalAppNumber();
            }
        });
    }

    private void doLoadLocalCalllogNumber() {
        statisticsData.put(DATA_KEY_CALLLOG_LOCAL, CalllogUtil.doQueryLocalCalllogNumber(context));
        notifyDataChange();
    }

    public void loadLocalCalllogNumber() {
        WeakRunUtil.execute(new Runnable() {

            @Override
            public void run() {
                doLoadLocalCalllogNumber();
            }
        });

    }

    private void doLoadCloudContactNumber() {
        String cloudContactNumber = ContactUtil.doQueryCloudContactNumber(context);
        statisticsData.put(DATA_KEY_CONTACTS_REMOTE, cloudContactNumber != null ? cloudContactNumber : "");
        notifyDataChange();
    }

    public void loadCloudContactNumber() {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadCloudContactNumber();
            }
        });
    }

    public void doLoadCloudSmsNumber() {
        String cloudSmsNumber = SmsUtil.doQueryCloudSmsNumber(context);
        statisticsData.put(DATA_KEY_SMS_REMOTE, cloudSmsNumber != null ? cloudSmsNumber : "");
        notifyDataChange();
    }

    public void loadCloudSmsNumber() {
        WeakRunUtil.execute(new Runnable() {

            @Override
            public void run() {
                doLoadCloudSmsNumber();
            }
        });
    }


    public void doLoadCloudAppNumber() {
        String cloudAppNumber = AppUtil.doQueryCloudAppNumber(context);
        statisticsData.put(DATA_KEY_APP_REMOTE, cloudAppNumber != null ? cloudAppNumber : "");
        notifyDataChange();
    }

    public void doLoadCloudAppDataNumber() {
        String cloudAppDataNumber = AppUtil.doQueryCloudAppDataNumber(context);
        statisticsData.put(DATA_KEY_APP_DATA_REMOTE, cloudAppDataNumber != null ? cloudAppDataNumber : "");
        notifyDataChange();
    }

    /**
     * Loads the cloud app count and the cloud app data count together, giving two notifications.
     */
    public void loadCloudAppNumber() {
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                doLoadCloudAppNumber();
                doLoadCloudAppDataNumber();
            }
        });
    }


    private void doLoadCloudCalllogNumber() {
        String cloudCalllogNumber = CalllogUtil.doQueryCloudCalllogNumber(context);
        statisticsData.put(DATA_KEY_CALLLOG_REMOTE, cloudCalllogNumber != null ? cloudCalllogNumber : "");
        notifyDataChange();
    }

    public void loadCloudCalllogNumber() {
            WeakRunUtil.execute(new Runnable() {

            @Override
            public void run() {
                doLoadCloudCalllogNumber();
            }
        });
    }


    /**
     * The new listener is called at once with the current cache, and only that listener; others
     * are not notified.
     */
    public void addDataChangeListener(String key, DataChangeListener listener) {
        listenerMap.put(key, listener);
        notifyDataChange(listener);
    }

    /**
     * Removing a key that was never registered does nothing.
     */
    public void removeDataChangeListener(String key) {
        listenerMap.remove(key);
    }

    public int getListenerSize() {
        return listenerMap.size();
    }

    /**
     * Exceptions thrown by a listener are printed and skipped, so one failing listener does not
     * stop the rest.
     */
    public void notifyDataChange() {
        Collection<DataChangeListener> listeners;
        synchronized (listenerMap) {
            // Iterating a synchronized map's values needs the map's own lock. Copying under it
            // lets callbacks run outside the lock, and lets listeners add or remove themselves
            // during a callback without a ConcurrentModificationException.
            listeners = new ArrayList<DataChangeListener>(listenerMap.values());
        }
        for (DataChangeListener listener : listeners) {
            if (listener != null) {
                try {
                    listener.onDataChange(unmodifiedStatisticsData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Notifies only the listeners passed in; addDataChangeListener uses it to send the current
     * state to one newcomer.
     */
    private void notifyDataChange(DataChangeListener... dataChangeListeners) {
        for (DataChangeListener listener : dataChangeListeners) {
            if (listener != null) {
                try {
                    listener.onDataChange(unmodifiedStatisticsData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Returns the backing synchronized map itself, not the read-only view given to listeners. Puts
     * made through it are seen by later notifications and by the reloadEmpty checks, but do not
     * notify listeners by themselves.
     */
    public Map<String, String> getStatisticsData() {
    	return statisticsData;
    }

    /**
     * Called on whichever thread ran the load, with the shared read-only view whose contents can
     * change after the call returns.
     */
    public static interface DataChangeListener {

        public void onDataChange(Map<String, String> statisticsData);

    }

}
