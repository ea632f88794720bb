package chat.beagle.realm;

import chat.beagle.model.MessageBean;
import chat.beagle.model.User;

import io.realm.annotations.RealmModule;

/** The classes kept in the app's Realm file. */
@RealmModule(classes = {MessageBean.class, User.class})
public class BeagleModule {
}
