/*
 * Represents one row of a grouped contact list: the title constructor makes a sticky section
 * header and the contact constructor a contact row, leaving the other field null.
 */
package chat.beagle.model;

public class ContactItem {

	/**
	 * Set only by the constructors and there is no setter, so an item never switches kind.
	 */
	private boolean isHeadSticky;
	private String title;
	private ContactWallet contact;

	public ContactItem(String title) {
		this.title = title;
		isHeadSticky = true;
	}

	public ContactItem(ContactWallet contact){
		this.contact = contact;
		isHeadSticky = false;
	}

	public boolean isHeadSticky() {
		return isHeadSticky;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public ContactWallet getContact() {
		return contact;
	}

	public void setContact(ContactWallet contact) {
		this.contact = contact;
	}

	@Override
	public String toString() {
		return "ContactItem{" +
				"isHeadSticky=" + isHeadSticky +
				", title='" + title + '\'' +
				", contact=" + contact +
				'}';
	}
}
