/*
 * Holds the linked account's mail, password, connection type, metadata string and subscribed
 * product ids, and keeps them in the app-private preferences file named by PREFERENCES. The
 * constructor loads every field from that file and save writes them back, so the usual order is
 * construct, change through the setters, then save. The persistent flag decides whether save keeps
 * the account or only the flag itself.
 */
package com.ralvavan.dp.connection;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The account this device is linked with, and the products the user subscribed to. Kept in the
 * shared preferences when it is persistent.
 */
public class UserData {

    private static final String PREFERENCES = "ConnectionUserData";

    private String _userMail;

    private String _password;

    private ConnectionHelper.AccountConnectionType _accountConnectionType;

    private String _metadatas;

    private boolean _isUserDataPersistent = true;

    /**
     * Product ids the user holds; being a set, marking the same id valid twice keeps a single
     * entry.
     */
    private Set<String> _subscribedProducts = new HashSet<String>();

    /**
     * Every key is read with a null fallback, so on first run all values are null, the set is
     * empty and the data counts as persistent. A stored connection type that is not a constant
     * name makes valueOf throw IllegalArgumentException. The product set is copied because the set
     * getStringSet returns must not be modified.
     */
    public UserData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        _userMail = preferences.getString("userMail", null);
        _password = preferences.getString("password", null);
        String type = preferences.getString("accountConnectionType", null);
        _accountConnectionType = type == null ? null : ConnectionHelper.AccountConnectionType.valueOf(type);
        _metadatas = preferences.getString("metadatas", null);
        _isUserDataPersistent = preferences.getBoolean("persistent", true);
        _subscribedProducts = new HashSet<String>(preferences.getStringSet("subscribedProducts", new HashSet<String>()));
    }

    /**
     * The file is cleared before writing, so with the flag false only "persistent" is left, and a
     * new UserData built afterwards reads null credentials and an empty product set. commit writes
     * synchronously on the calling thread.
     */
    public void save(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear();
        editor.putBoolean("persistent", _isUserDataPersistent);
        if (_isUserDataPersistent) {
            editor.putString("userMail", _userMail);
            editor.putString("password", _password);
            editor.putString("accountConnectionType", _accountConnectionType == null ? null : _accountConnectionType.name());
            editor.putString("metadatas", _metadatas);
            editor.putStringSet("subscribedProducts", _subscribedProducts);
        }
        editor.commit();
    }

    public String getUserMail() {
        return _userMail;
    }

    public void setUserMail(String userMail) {
        _userMail = userMail;
    }

    public String getPassword() {
        return _password;
    }

    public void setPassword(String password) {
        _password = password;
    }

    public ConnectionHelper.AccountConnectionType getAccountConnectionType() {
        return _accountConnectionType;
    }

    public void setAccountConnectionType(ConnectionHelper.AccountConnectionType accountConnectionType) {
        _accountConnectionType = accountConnectionType;
    }

    public String getMetadatas() {
        return _metadatas;
    }

    public void setMetadatas(String metadatas) {
        _metadatas = metadatas;
    }

    public boolean isUserDataPersistent() {
        return _isUserDataPersistent;
    }

    public void setIsUserDataPersistent(boolean isUserDataPersistent) {
        _isUserDataPersistent = isUserDataPersistent;
    }

    /**
     * Returns the live set, so changes made through it stay in this object and are stored by the
     * next save.
     */
    public Set<String> getSubscribedProducts() {
        return _subscribedProducts;
    }

    public void setSubscriptionValid(String productId, boolean valid) {
        if (valid) {
            _subscribedProducts.add(productId);
        } else {
            _subscribedProducts.remove(productId);
        }
    }
}
