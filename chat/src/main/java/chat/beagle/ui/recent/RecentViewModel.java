/*
 * Holds one LiveData string set in the constructor and exposed read-only through getText; there is
 * no other state.
 */
package chat.beagle.ui.recent;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class RecentViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public RecentViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is recent fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
