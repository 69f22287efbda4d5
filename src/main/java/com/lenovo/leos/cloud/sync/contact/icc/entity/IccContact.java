package com.lenovo.leos.cloud.sync.contact.icc.entity;

/**
 * One entry of the SIM card's phone book: a name, up to two numbers and the e-mail addresses
 * (comma-separated). index is the entry's place on the card where the provider tells it. Two
 * entries are equal when their name, numbers and e-mails are, wherever they sit on the card.
 */
public class IccContact {

	private String name;

	private String number;

	private String number2;

	private String emails;

	private int index;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getNumber2() {
		return number2;
	}

	public void setNumber2(String number2) {
		this.number2 = number2;
	}

	public String getEmails() {
		return emails;
	}

	public void setEmails(String emails) {
		this.emails = emails;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof IccContact)) {
			return false;
		}
		IccContact other = (IccContact) o;
		return same(name, other.name) && same(number, other.number) && same(number2, other.number2)
				&& same(emails, other.emails);
	}

	private static boolean same(String a, String b) {
		return text(a).equals(text(b));
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}

	@Override
	public int hashCode() {
		return ((text(name).hashCode() * 31 + text(number).hashCode()) * 31 + text(number2).hashCode()) * 31
				+ text(emails).hashCode();
	}

	@Override
	public String toString() {
		return "IccContact[index:" + index + ",name:" + name + ",number:" + number + ",number2:" + number2
				+ ",emails:" + emails + "]";
	}
}
