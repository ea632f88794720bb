/*
 * A chat message that records a crypto transfer, keeping the transfer fields alongside the short
 * text handed to the Message base class. The constructor builds that text with createTransferText,
 * and so do the setters for type, coin and amount, which keeps it in step with those three fields.
 * getDisplayText builds a longer multi-line view on demand from every field, including the
 * addresses, memo and hash.
 */
package chat.beagle.model;

public class TransferMessage extends Message {
    
    /**
     * Chooses the verb and which address getDisplayText shows: SENT shows the recipient, and
     * anything else shows the sender.
     */
    public enum TransferType {
        SENT, RECEIVED
    }
    
    /**
     * Each constant pairs a ticker symbol with an emoji. GENERIC has an empty symbol, so its text
     * ends with the amount followed by a trailing space, as in "$ Sent 5 ".
     */
    public enum CryptoType {
        SOL("SOL", "🔶"),
        ETH("ETH", "💎"),
        BTC("BTC", "₿"),
        USDC("USDC", "💵"),
        GENERIC("", "$");
        
        private final String symbol;
        private final String emoji;
        
        CryptoType(String symbol, String emoji) {
            this.symbol = symbol;
            this.emoji = emoji;
        }
        
        public String getSymbol() {
            return symbol;
        }
        
        public String getEmoji() {
            return emoji;
        }
    }
    
    private TransferType transferType;
    private CryptoType cryptoType;
    private String amount;
    private String recipientAddress;
    private String senderAddress;
    /**
     * Null until setTransactionHash is called; getDisplayText omits it while it is null or empty.
     */
    private String transactionHash;
    private String memo;

    public TransferMessage(String id, User user, TransferType transferType, CryptoType cryptoType, 
                          String amount, String recipientAddress, String senderAddress) {
        // The base text must be built before any field is assigned, because super comes first, so
        // it is computed from the constructor arguments through a static helper.
        super(id, user, createTransferText(transferType, cryptoType, amount));
        this.transferType = transferType;
        this.cryptoType = cryptoType;
        this.amount = amount;
        this.recipientAddress = recipientAddress;
        this.senderAddress = senderAddress;
        // Starts empty rather than null because getDisplayText calls memo.isEmpty() without a null
        // check.
        this.memo = "";
    }
    
    private static String createTransferText(TransferType transferType, CryptoType cryptoType, String amount) {
        String action = transferType == TransferType.SENT ? "Sent" : "Received";
        // For example, ETH, SENT and "0.5" give "💎 Sent 0.5 ETH"; any type other than SENT reads
        // "Received".
        return String.format("%s %s %s %s", cryptoType.getEmoji(), action, amount, cryptoType.getSymbol());
    }
    
    public TransferType getTransferType() {
        return transferType;
    }

    public void setTransferType(TransferType transferType) {
        this.transferType = transferType;
        // Rebuilds the base text from the new value and the other two current fields.
        setText(createTransferText(transferType, cryptoType, amount));
    }

    public CryptoType getCryptoType() {
        return cryptoType;
    }

    public void setCryptoType(CryptoType cryptoType) {
        this.cryptoType = cryptoType;
        setText(createTransferText(transferType, cryptoType, amount));
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
        setText(createTransferText(transferType, cryptoType, amount));
    }

    public String getRecipientAddress() {
        return recipientAddress;
    }

    /**
     * The address setters leave the base text unchanged, since that text holds no addresses; only
     * getDisplayText reflects them.
     */
    public void setRecipientAddress(String recipientAddress) {
        this.recipientAddress = recipientAddress;
    }

    public String getSenderAddress() {
        return senderAddress;
    }

    public void setSenderAddress(String senderAddress) {
        this.senderAddress = senderAddress;
    }

    public String getTransactionHash() {
        return transactionHash;
    }

    public void setTransactionHash(String transactionHash) {
        this.transactionHash = transactionHash;
    }

    /**
     * Get memo for this transfer message
     * @return Memo string, or empty string if none
     */
    public String getMemo() {
        return memo;
    }
    
    /**
     * Set memo for this transfer message
     * @param memo Memo text, or empty string
     */
    public void setMemo(String memo) {
        this.memo = memo;
    }
    
    /**
     * Get formatted display text including memo if present
     * @return Formatted transfer description with optional memo
     */
    public String getDisplayText() {
        // Repeats the createTransferText wording on the first line, then adds one line each for
        // the counterparty, the memo and the hash when present. For example, RECEIVED 2 SOL with
        // no memo and no hash gives "🔶 Received 2 SOL\nFrom: " followed by the shortened sender
        // address.
        StringBuilder display = new StringBuilder();
        
        // Add emoji and basic transfer info
        display.append(cryptoType.getEmoji()).append(" ");
        
        if (transferType == TransferType.SENT) {
            display.append("Sent ").append(amount).append(" ").append(cryptoType.getSymbol());
            display.append("\nTo: ").append(formatAddress(recipientAddress));
        } else {
            display.append("Received ").append(amount).append(" ").append(cryptoType.getSymbol());
            display.append("\nFrom: ").append(formatAddress(senderAddress));
        }
        
        // Add memo if present
        if (!memo.isEmpty()) {
            display.append("\nMemo: ").append(memo);
        }
        
        // Add transaction hash if present
        if (transactionHash != null && !transactionHash.isEmpty()) {
            display.append("\nTx: ").append(formatAddress(transactionHash));
        }
        
        return display.toString();
    }
    
    /**
     * Format address for display (show first 4 and last 4 characters)
     * @param address Full address
     * @return Formatted address
     */
    private String formatAddress(String address) {
        // Null and values of 8 characters or fewer are returned unchanged. Longer ones keep the
        // first and last 4 characters, so "0x1234567890ab" becomes "0x12...90ab".
        if (address == null || address.length() <= 8) {
            return address;
        }
        return address.substring(0, 4) + "..." + address.substring(address.length() - 4);
    }
    
    public boolean isTransferMessage() {
        return true;
    }
}
