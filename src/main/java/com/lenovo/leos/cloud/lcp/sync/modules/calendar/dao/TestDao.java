/*
 * An AndroidTestCase subclass in the DAO package that defines no test methods.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao;

import android.test.AndroidTestCase;

public class TestDao extends AndroidTestCase{
}
