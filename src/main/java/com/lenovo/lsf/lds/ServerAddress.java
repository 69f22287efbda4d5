/*
 * Holds the address list, sid and optional time-to-live from the address lookup service, and moves
 * them between an XML reply, this object and a SharedPreferences file. parse reads only elements
 * inside a Services element. It returns null on XML errors or when the document ends inside that
 * element. save and restore round-trip the data through one preferences file per cache name,
 * joining addresses with "%%". isExpired is false when no TTL is known, so an entry without a TTL
 * is never treated as expired.
 */
package com.lenovo.lsf.lds;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.lsf.common.TimeToLive;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class ServerAddress {
	private static final String KEY_TTL = "TTL";
	private static final String KEY_ADDRESS = "Address";
	private static final String KEY_SERVICES = "Services";
	private static final String KEY_SID = "SID";

	private static final String SEPERATOR = "%%";
	private String sid;
	private TimeToLive ttl;
	private List<String> addresses;
	
	private ServerAddress(){
		sid = null;
		ttl = null;
		addresses = new ArrayList<String>();
	}

	protected void setTtl(TimeToLive ttl) {
		this.ttl = ttl;
	}

	protected void addAddress(String address) {
		addresses.add(address);
	}

	protected List<String> getAddresses() {
		return addresses;
	}
	
	protected void setAddresses(String[] addresses){
		for (String address : addresses) {
			this.addresses.add(address);
		}
	}
	
	protected String[] getAddress(){
		return addresses.toArray(new String[addresses.size()]);
	}
	
	protected boolean isExpired() {
		return ttl!=null?ttl.isExpired():false;
	}
	
	protected static ServerAddress parse(String data){
		ServerAddress serverAddress = new ServerAddress();
		Reader reader = new StringReader(data);
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xp  = factory.newPullParser();
			xp.setInput(reader);
			int eventType = xp.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT){
				if(eventType == XmlPullParser.START_TAG){
					// Matching is case-insensitive; elements outside Services, even ones named
					// Address, are ignored.
					if(xp.getName().equalsIgnoreCase(KEY_SERVICES)){
						// Consumes events up to the closing Services tag, so the outer xp.next()
						// then moves past it.
						while(!(eventType == XmlPullParser.END_TAG && xp.getName().equalsIgnoreCase(KEY_SERVICES))){
							eventType = xp.next();
							if(eventType == XmlPullParser.END_DOCUMENT){
								// The reply ends inside <Services>: it was cut short.
								return null;
							}
							if(eventType == XmlPullParser.START_TAG){
								if(xp.getName().equalsIgnoreCase(KEY_TTL)){
									// nextText returns the element text and leaves the parser on
									// its end tag; a later TTL or SID replaces an earlier one,
									// while each Address is appended.
									serverAddress.setTtl(new TimeToLive(Integer.parseInt(xp.nextText())));
								}else if(xp.getName().equalsIgnoreCase(KEY_ADDRESS)){
									serverAddress.addAddress(xp.nextText());
								}else if(xp.getName().equalsIgnoreCase(KEY_SID)){
									serverAddress.setSid(xp.nextText());
								}
							}
						}
					}
				}
				eventType = xp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return serverAddress;
	}

	protected String getSid() {
		return sid;
	}

	protected void setSid(String sid) {
		this.sid = sid;
	}

	
	protected TimeToLive getTTL(){
		return this.ttl;
	}
	
	protected void save(Context conText, String file){
		SharedPreferences share = conText.getSharedPreferences(file, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = share.edit();
		// Clearing first drops keys from an earlier save, such as an old TTL when the new ttl is
		// null.
		edit.clear();
		
		edit.putString(KEY_SID, sid);
		StringBuilder addressBuilder = new StringBuilder();
		for (String address : addresses) {
			// Each address is followed by the separator, so ["a","b"] is stored as "a%%b%%".
			addressBuilder.append(address + SEPERATOR);
		}
		edit.putString(KEY_ADDRESS, addressBuilder.toString());
		if(ttl!=null)
			ttl.save(edit);
		edit.commit();
	}
	
	protected static ServerAddress restore(Context context, String file) {
		ServerAddress serverAddr = null;
		SharedPreferences share = context.getSharedPreferences(file, Context.MODE_PRIVATE);
		// A missing Address key is the only thing that means no cache; the sid and TTL are read
		// only after it is found.
		String savedAddresses = share.getString(KEY_ADDRESS, null);
		if(savedAddresses == null)
			return null;
		else{
			serverAddr = new ServerAddress();
			String addrses = share.getString(KEY_ADDRESS, "");
			// String.split drops trailing empty strings, so "a%%b%%" comes back as ["a","b"].
			String[] ddrsesArray = addrses.split(SEPERATOR);
			serverAddr.setAddresses(ddrsesArray);
			
			serverAddr.setSid(share.getString(KEY_SID, ""));
			serverAddr.setTtl(TimeToLive.restore(share));
		}
		return serverAddr;
	}
	
}
