package ru.beldavo.rtuprototype.common;

import android.os.Bundle;

/**
 * A named value handed to accounts and API calls.
 */
public abstract class Attribute<T> {
    private final String mName;
    private final T mValue;

    public Attribute(String name, T value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public T getValue() {
        return mValue;
    }

    /**
     * The value as text; null for a null value.
     */
    public String getStringValue() {
        return mValue == null ? null : mValue.toString();
    }

    public void putIntoBundle(Bundle bundle) {
        bundle.putString(mName, getStringValue());
    }

    public static class StringAttribute extends Attribute<String> {
        public StringAttribute(String name, String value) {
            super(name, value);
        }
    }
}
