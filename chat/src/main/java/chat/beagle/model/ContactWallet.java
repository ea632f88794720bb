/*
 * Extends a contact with a list of crypto wallet addresses, a preferred network and string
 * metadata, and converts it to and from JSON for transfer. When a preferred address is added, the
 * add methods clear the preferred flag on earlier addresses of the same network.
 * getPreferredWalletAddress reads that flag before falling back to the first address of the
 * network. toTransferJSON writes the contact fields, the address list, the first address as a
 * single field and the metadata. fromJSON reads the same keys back, fills missing strings with
 * empty ones and defaults the preferred network to SOL.
 */
package chat.beagle.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contact extended to support multiple crypto wallet addresses
 */
public class ContactWallet extends Contact implements Serializable {

    /**
     * Kept in insertion order; the first entry is the one exported as walletAddress.
     */
    private List<WalletAddress> walletAddresses; // Multiple wallet addresses
    private String preferredCrypto; // Preferred crypto network (e.g., "SOL")
    private Map<String, String> metadata; // Additional metadata

    /**
     * Both collections start empty here and in the copy constructor, and neither is reassigned
     * later, so the methods below iterate them without null checks.
     */
    public ContactWallet() {
        super();
        this.walletAddresses = new ArrayList<>();
        this.metadata = new HashMap<>();
    }

    /**
     * Constructor converting Contact to ContactWallet
     */
    public ContactWallet(Contact contact) {
        // Copies six Contact fields; preferredCrypto stays null, and the wallet list and metadata
        // start empty.
        super();
        this.setId(contact.getId());
        this.setAddress(contact.getAddress());
        this.setName(contact.getName());
        this.setIcon(contact.getIcon());
        this.setUnreadCount(contact.getUnreadCount());
        this.setMissedCallCount(contact.getMissedCallCount());
        this.walletAddresses = new ArrayList<>();
        this.metadata = new HashMap<>();
    }

    /**
     * Adds a wallet address
     */
    public void addWalletAddress(String network, String address, String label, boolean isPreferred) {
        // If marked as preferred, remove preference from others on the same network
        if (isPreferred) {
            // Example: with SOL A already stored as preferred, adding SOL B as preferred clears A,
            // so only B is preferred; an ETH entry would keep its flag.
            for (WalletAddress wa : walletAddresses) {
                if (wa.getNetwork().equals(network)) {
                    wa.setPreferred(false);
                }
            }
        }

        // Appended even when the same address is already present; duplicates are not checked.
        walletAddresses.add(new WalletAddress(network, address, label, isPreferred));
    }

    /**
     * Adds a wallet address from WalletAddress object
     */
    public void addWalletAddress(WalletAddress walletAddress) {
        // If it's marked as preferred, remove preference from others on the same network
        if (walletAddress.isPreferred()) {
            for (WalletAddress wa : walletAddresses) {
                if (wa.getNetwork().equals(walletAddress.getNetwork())) {
                    wa.setPreferred(false);
                }
            }
        }

        // The caller's object itself is stored, so later changes made through it show up in this
        // contact.
        walletAddresses.add(walletAddress);
    }

    /**
     * Gets the preferred address for a specified network
     */
    public String getPreferredWalletAddress(String network) {
        // First, look for one explicitly marked as preferred
        for (WalletAddress wa : walletAddresses) {
            // Example: [SOL A, SOL B preferred] gives B; [SOL A, SOL B] with neither preferred
            // gives A; no SOL entry at all gives null.
            if (wa.getNetwork().equals(network) && wa.isPreferred()) {
                return wa.getAddress();
            }
        }

        // Fallback: return first address of that network
        for (WalletAddress wa : walletAddresses) {
            if (wa.getNetwork().equals(network)) {
                return wa.getAddress();
            }
        }

        return null;
    }

    /**
     * Gets all addresses for a network
     */
    public List<WalletAddress> getWalletAddresses(String network) {
        // A new list holding the same WalletAddress objects, so changing an entry's flags changes
        // the contact, but adding to this list does not.
        List<WalletAddress> filtered = new ArrayList<>();
        for (WalletAddress wa : walletAddresses) {
            if (wa.getNetwork().equals(network)) {
                filtered.add(wa);
            }
        }
        return filtered;
    }

    /**
     * Gets all addresses
     */
    public List<WalletAddress> getAllWalletAddresses() {
        // The live list: clearing it clears this contact's addresses.
        return walletAddresses;
    }

    public String getPreferredCrypto() {
        return preferredCrypto;
    }

    public void setPreferredCrypto(String preferredCrypto) {
        this.preferredCrypto = preferredCrypto;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    /**
     * Overwrites any earlier value for the same key.
     */
    public void setMetadata(String key, String value) {
        this.metadata.put(key, value);
    }

    public String getMetadata(String key) {
        return metadata.get(key);
    }

    /**
     * Converts to JSON for transfer
     */
    public JSONObject toTransferJSON() throws JSONException {
        JSONObject json = new JSONObject();

        // org.json's put with a null value removes the key, so a null id, name, address or icon is
        // simply absent from the output.
        json.put("contactId", this.getId());
        json.put("contactName", this.getName());
        json.put("carrierAddress", this.getAddress());
        json.put("icon", this.getIcon());
        // Debug logs
        Log.d("ContactWallet", "🔍 toTransferJSON DEBUG for " + this.getId() + ":");
        Log.d("ContactWallet", "  - contactId: " + this.getId());
        Log.d("ContactWallet", "  - contactName: " + this.getName());
        Log.d("ContactWallet", "  - carrierAddress: " + this.getAddress());
        Log.d("ContactWallet", "  - walletAddresses count: " + walletAddresses.size());
        // preferredCrypto is not included

        // Add wallet addresses
        JSONArray addressArray = new JSONArray();
        for (WalletAddress wallet : walletAddresses) {
            addressArray.put(wallet.toJSON());
            Log.d("ContactWallet", "  - wallet: " + wallet.getNetwork() + " -> " + wallet.getAddress() + " (preferred=" + wallet.isPreferred() + ")");
        }
        json.put("walletAddresses", addressArray);
        
        // Add the first wallet address as a single field
        String firstAddress = null;
        // Taken from the first list entry, not the preferred one. The field is left out when the
        // list is empty or that entry's address is null.
        if (!walletAddresses.isEmpty()) {
            firstAddress = walletAddresses.get(0).getAddress();
        }
        if (firstAddress != null) {
            json.put("walletAddress", firstAddress);
            Log.d("ContactWallet", "  - walletAddress: " + firstAddress);
        }

        // Metadata
        JSONObject metadataJson = new JSONObject();
        // Copied into a fresh object so the metadata map is written as a nested JSON object under
        // metadata.
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            metadataJson.put(entry.getKey(), entry.getValue());
        }
        json.put("metadata", metadataJson);

        Log.d("ContactWallet", "🎯 Final JSON: " + json.toString());

        return json;
    }

    /**
     * Creates ContactWallet from received JSON
     */
    public static ContactWallet fromJSON(JSONObject json) throws JSONException {
        ContactWallet contact = new ContactWallet();

        // optString with an empty default turns a missing key into an empty string rather than
        // null.
        contact.setId(json.optString("contactId", ""));
        contact.setName(json.optString("contactName", ""));
        contact.setAddress(json.optString("carrierAddress", ""));
        contact.setIcon(json.optString("icon", ""));

        // Load addresses
        JSONArray addressArray = json.optJSONArray("walletAddresses");
        if (addressArray != null) {
            for (int i = 0; i < addressArray.length(); i++) {
                // getJSONObject throws if an element is not an object, and WalletAddress.fromJSON
                // throws if network or address is missing, so one bad entry fails the whole call.
                JSONObject addrJson = addressArray.getJSONObject(i);
                WalletAddress wallet = WalletAddress.fromJSON(addrJson);
                // Added straight to the list rather than through addWalletAddress, so preferred
                // flags arrive exactly as sent, even several on one network.
                contact.walletAddresses.add(wallet);
            }
        }

        // toTransferJSON never writes this key, so a contact that went through it comes back with
        // SOL.
        contact.setPreferredCrypto(json.optString("preferredCrypto", "SOL"));

        // Metadata
        JSONObject metadataJson = json.optJSONObject("metadata");
        if (metadataJson != null) {
            Iterator<String> keys = metadataJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The map of a fresh contact is empty here, so it ends up holding exactly the
                // received keys.
                contact.metadata.put(key, metadataJson.getString(key));
            }
        }

        return contact;
    }

    /**
     * Inner class for wallet addresses
     */
    public static class WalletAddress implements Serializable {
        private String network;
        private String address;
        private String label;
        private boolean isPreferred;

        public WalletAddress(String network, String address, String label, boolean isPreferred) {
            this.network = network;
            this.address = address;
            this.label = label;
            this.isPreferred = isPreferred;
        }

        public String getNetwork() {
            return network;
        }

        public void setNetwork(String network) {
            this.network = network;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public boolean isPreferred() {
            return isPreferred;
        }

        public void setPreferred(boolean preferred) {
            isPreferred = preferred;
        }

        public JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("network", network);
            json.put("address", address);
            // A null label is written as an empty string so the key is always present. A null
            // network or address is dropped by put, which makes fromJSON fail on that entry.
            json.put("label", label != null ? label : "");
            json.put("isPreferred", isPreferred);
            return json;
        }

        /**
         * network and address are required and throw JSONException when missing; label defaults to
         * empty and isPreferred to false.
         */
        public static WalletAddress fromJSON(JSONObject json) throws JSONException {
            return new WalletAddress(
                    json.getString("network"),
                    json.getString("address"),
                    json.optString("label", ""),
                    json.optBoolean("isPreferred", false)
            );
        }
    }
}
