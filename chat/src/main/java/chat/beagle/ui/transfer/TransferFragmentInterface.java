package chat.beagle.ui.transfer;

/**
 * Interface for TransferFragment methods that can be called from React Native modules
 */
public interface TransferFragmentInterface {

    /**
     * Navigate back to the previous screen
     */
    void goBack();
}
