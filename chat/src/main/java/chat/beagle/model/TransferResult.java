/*
 * Holds the outcome of one crypto transfer and moves it between three forms: the object itself, a
 * JSONObject via toJSON and fromJSON, and a chat TransferMessage via toTransferMessage. Both
 * constructors start from a PENDING status, zero confirmations and the current time as the
 * timestamp. fromJSON fills every missing text field with "" and never leaves status null, so a
 * result read back from JSON can go straight to toTransferMessage. Results built in code may still
 * hold nulls, which toJSON and toTransferMessage replace with defaults for most fields.
 */
package chat.beagle.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferResult implements Serializable {
    
    public enum TransferStatus {
        SUCCESS("success"),
        FAILED("failed"),
        PENDING("pending"),
        CANCELLED("cancelled");
        
        private final String value;
        
        TransferStatus(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        /**
         * Compares case-insensitively against each lowercase value, so "SUCCESS" and "Success"
         * both map to SUCCESS. Null or any unknown text, such as "done", falls back to FAILED
         * rather than throwing.
         */
        public static TransferStatus fromString(String value) {
            for (TransferStatus status : values()) {
                if (status.value.equalsIgnoreCase(value)) {
                    return status;
                }
            }
            return FAILED;
        }
    }
    
    private String cryptoSymbol;
    private String amount;
    private String transactionHash;
    private String walletAddress;
    /**
     * Milliseconds since the epoch, as returned by System.currentTimeMillis.
     */
    private long timestamp;
    private TransferStatus status;
    private String errorMessage;
    private String memo;
    private String networkFee;
    private String fromAddress;
    private String toAddress;
    private String blockchainNetwork;
    private int confirmations;
    private String contactId;
    private String contactName;
    /**
     * Null means unknown; toTransferMessage treats it as SENT.
     */
    private TransferMessage.TransferType transferType;
    
    public TransferResult() {
        this.timestamp = System.currentTimeMillis();
        this.status = TransferStatus.PENDING;
        this.confirmations = 0;
    }
    
    public TransferResult(String cryptoSymbol, String amount, String transactionHash, 
                         String walletAddress, TransferStatus status) {
        // Runs the no-argument constructor first so the timestamp and confirmation count get their
        // defaults; the PENDING status it sets is then overwritten by the argument.
        this();
        this.cryptoSymbol = cryptoSymbol;
        this.amount = amount;
        this.transactionHash = transactionHash;
        this.walletAddress = walletAddress;
        this.status = status;
    }
    
    // Convert to JSON
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        // cryptoSymbol, amount and walletAddress are put as they are, while the other optional
        // strings below are written as "" when null.
        json.put("cryptoSymbol", cryptoSymbol);
        json.put("amount", amount);
        json.put("transactionHash", transactionHash != null ? transactionHash : "");
        json.put("walletAddress", walletAddress);
        json.put("timestamp", timestamp);
        // Status is stored by its lowercase value, the form that TransferStatus.fromString reads
        // back.
        json.put("status", status.getValue());
        json.put("errorMessage", errorMessage != null ? errorMessage : "");
        json.put("memo", memo != null ? memo : "");
        json.put("networkFee", networkFee != null ? networkFee : "");
        json.put("fromAddress", fromAddress != null ? fromAddress : "");
        json.put("toAddress", toAddress != null ? toAddress : "");
        json.put("blockchainNetwork", blockchainNetwork != null ? blockchainNetwork : "");
        json.put("confirmations", confirmations);
        json.put("contactId", contactId != null ? contactId : "");
        json.put("contactName", contactName != null ? contactName : "");
        // The enum name ("SENT" or "RECEIVED") is written, matching the valueOf call in fromJSON.
        json.put("transferType", transferType != null ? transferType.name() : "");
        // Written only for readers of the JSON: fromJSON ignores this key. The pattern uses the
        // device's default locale and time zone.
        json.put("formattedTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(timestamp)));
        return json;
    }
    
    // Create from JSON
    public static TransferResult fromJSON(JSONObject json) throws JSONException {
        // Missing keys take the default given to each opt call, so a missing timestamp becomes the
        // time of parsing and a missing status becomes FAILED.
        TransferResult result = new TransferResult();
        result.cryptoSymbol = json.optString("cryptoSymbol", "");
        result.amount = json.optString("amount", "");
        result.transactionHash = json.optString("transactionHash", "");
        result.walletAddress = json.optString("walletAddress", "");
        result.timestamp = json.optLong("timestamp", System.currentTimeMillis());
        result.status = TransferStatus.fromString(json.optString("status", "failed"));
        result.errorMessage = json.optString("errorMessage", "");
        result.memo = json.optString("memo", "");
        result.networkFee = json.optString("networkFee", "");
        result.fromAddress = json.optString("fromAddress", "");
        result.toAddress = json.optString("toAddress", "");
        result.blockchainNetwork = json.optString("blockchainNetwork", "");
        result.confirmations = json.optInt("confirmations", 0);
        result.contactId = json.optString("contactId", "");
        result.contactName = json.optString("contactName", "");
        
        String transferTypeStr = json.optString("transferType", "");
        // An absent or empty transferType leaves the field null. A non-empty value that isn't an
        // exact constant name, such as "sent" in lower case, makes valueOf throw, and SENT is used
        // instead.
        if (!transferTypeStr.isEmpty()) {
            try {
                result.transferType = TransferMessage.TransferType.valueOf(transferTypeStr);
            } catch (IllegalArgumentException e) {
                result.transferType = TransferMessage.TransferType.SENT;
            }
        }
        
        return result;
    }
    
    // Convert to TransferMessage
    public TransferMessage toTransferMessage(User sender) {
        TransferMessage.CryptoType cryptoType;
        // For example, "$sol" becomes "SOL" and maps to SOL. "DOGE" or an empty symbol has no
        // matching constant, so valueOf throws and GENERIC is used.
        if (cryptoSymbol != null) {
            // Strip any "$" characters before matching the symbol
            String cleanSymbol = cryptoSymbol.replace("$", "").toUpperCase();
            try {
                cryptoType = TransferMessage.CryptoType.valueOf(cleanSymbol);
            } catch (IllegalArgumentException e) {
                cryptoType = TransferMessage.CryptoType.GENERIC;
            }
        } else {
            cryptoType = TransferMessage.CryptoType.GENERIC;
        }
        
        // The message id is the hash, or the timestamp as text when the hash is null or "" (as
        // fromJSON leaves a missing one).
        String finalTxHash = transactionHash != null && !transactionHash.isEmpty() ? transactionHash : String.valueOf(timestamp);
        // A null type defaults to SENT, so getDisplayText then shows the recipient line.
        TransferMessage.TransferType finalTransferType = transferType != null ? transferType : TransferMessage.TransferType.SENT;
        // Recipient falls back to walletAddress when toAddress is null or ""; sender falls back to "".
        String finalRecipientAddress = toAddress != null && !toAddress.isEmpty() ? toAddress : walletAddress;
        // fromAddress is replaced only when null; an empty string is kept as it is.
        String finalSenderAddress = fromAddress != null ? fromAddress : "";
        
        TransferMessage message = new TransferMessage(
            finalTxHash,
            sender,
            finalTransferType,
            cryptoType,
            amount,
            finalRecipientAddress,
            finalSenderAddress
        );
        
        // Passes the original hash, not the timestamp fallback used for the id, so a message
        // without a hash shows no Tx line in getDisplayText.
        message.setTransactionHash(transactionHash);
        // A null memo becomes "" because getDisplayText calls memo.isEmpty() directly.
        message.setMemo(memo != null ? memo : "");
        
        return message;
    }
    
    // Getters and Setters
    public String getCryptoSymbol() {
        return cryptoSymbol;
    }
    
    public void setCryptoSymbol(String cryptoSymbol) {
        this.cryptoSymbol = cryptoSymbol;
    }
    
    public String getAmount() {
        return amount;
    }
    
    public void setAmount(String amount) {
        this.amount = amount;
    }
    
    public String getTransactionHash() {
        return transactionHash;
    }
    
    public void setTransactionHash(String transactionHash) {
        this.transactionHash = transactionHash;
    }
    
    public String getWalletAddress() {
        return walletAddress;
    }
    
    public void setWalletAddress(String walletAddress) {
        this.walletAddress = walletAddress;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    
    public TransferStatus getStatus() {
        return status;
    }
    
    public void setStatus(TransferStatus status) {
        this.status = status;
    }
    
    public String getErrorMessage() {
        return errorMessage;
    }
    
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    
    public String getMemo() {
        return memo;
    }
    
    public void setMemo(String memo) {
        this.memo = memo;
    }
    
    public String getNetworkFee() {
        return networkFee;
    }
    
    public void setNetworkFee(String networkFee) {
        this.networkFee = networkFee;
    }
    
    public String getFromAddress() {
        return fromAddress;
    }
    
    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }
    
    public String getToAddress() {
        return toAddress;
    }
    
    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }
    
    public String getBlockchainNetwork() {
        return blockchainNetwork;
    }
    
    public void setBlockchainNetwork(String blockchainNetwork) {
        this.blockchainNetwork = blockchainNetwork;
    }
    
    public int getConfirmations() {
        return confirmations;
    }
    
    public void setConfirmations(int confirmations) {
        this.confirmations = confirmations;
    }
    
    public String getContactId() {
        return contactId;
    }
    
    public void setContactId(String contactId) {
        this.contactId = contactId;
    }
    
    public String getContactName() {
        return contactName;
    }
    
    public void setContactName(String contactName) {
        this.contactName = contactName;
    }
    
    public TransferMessage.TransferType getTransferType() {
        return transferType;
    }
    
    public void setTransferType(TransferMessage.TransferType transferType) {
        this.transferType = transferType;
    }
    
    /**
     * Only SUCCESS counts; PENDING and CANCELLED report false just as FAILED does.
     */
    public boolean isSuccessful() {
        return status == TransferStatus.SUCCESS;
    }
    
    public String getDisplayAmount() {
        // The symbol comes before the amount, so "ETH" and "1.5" give "ETH 1.5".
        return cryptoSymbol + " " + amount;
    }
    
    public String getFormattedTime() {
        // Shorter than the formattedTime written by toJSON: it shows month/day and hours:minutes
        // with no year or seconds, in the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault());
        return sdf.format(new Date(timestamp));
    }
}
