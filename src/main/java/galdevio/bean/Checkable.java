/*
 * Contract for items with a checked flag that can be read, set or toggled.
 */
package galdevio.bean;

public interface Checkable {

	boolean isChecked();
	
	void setChecked(boolean isChecked);
	
	void toggle();
}
