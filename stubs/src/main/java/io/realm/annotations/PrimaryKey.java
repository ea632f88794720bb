/* Stand-in for Realm (io.realm), whose native object store can't run here: see Realm.java. */
package io.realm.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PrimaryKey {
}
