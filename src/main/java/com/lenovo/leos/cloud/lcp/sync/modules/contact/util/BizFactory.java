/*
 * Lazily creates a single shared factory instance, and separately picks which raw-contact DAO to
 * build from the backupSimCardContact option.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.util;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PhoneRawContactDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.RawContactDaoImpl;
import com.lenovo.leos.cloud.lcp.wrap.LCPOptions;

public class BizFactory {

	protected BizFactory() {
	}

	private static BizFactory inst;

	/**
	 * I represent instance
	 *
	 * @return an instance of BizFactory
	 */
	public static BizFactory I() {
		// The null check is repeated inside the lock so two threads racing here create only one
		// instance.
		if (inst == null) {
			synchronized (BizFactory.class) {
				if (inst == null) {
					inst = new BizFactory();
				}
			}
		}
		return inst;
	}

    /**
     * Static, so callers need not go through I(); a new DAO is built on every call.
     */
    public static RawContactDao newRawContactDao(Context context) {
        return LCPOptions.I().backupSimCardContact()?
                new RawContactDaoImpl(context):
                new PhoneRawContactDaoImpl(context);
    }

}
