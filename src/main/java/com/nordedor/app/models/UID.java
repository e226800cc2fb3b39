/*
 * Base for models that carries a document id, which @Exclude keeps out of Firestore mapping, plus
 * optional HelperClass values. withId stores the id and returns the same object cast to whatever
 * subtype the caller expects.
 */
package com.nordedor.app.models;

import com.google.firebase.firestore.Exclude;

public class UID {

    @Exclude
    public String DocumentID;
    private HelperClass helperClass;

    public HelperClass getHelperClass() {
        return helperClass;
    }

    public void setHelperClass(HelperClass helperClass) {
        this.helperClass = helperClass;
    }

    @SuppressWarnings("unchecked")
    public <T extends UID> T withId(String id) {
        this.DocumentID = id;
        return (T) this;
    }
}
