/*
 * Keeps the signed-in client's profile and bonus figures in one shared instance and mirrors them
 * to SharedPreferences under fixed keys. load reads every field from the given preferences and
 * remembers them. The setters change only memory, so nothing reaches storage until save() runs.
 * save() does nothing until init, load or save(Context, SharedPreferences) has supplied
 * preferences. text() keeps every string field non-null, so callers can read them without null
 * checks.
 */
package ru.calbeto.maximaclient.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.util.StringUtils;

/**
 * The signed-in client: kept in the default SharedPreferences and restored at start. A session
 * with a uid counts as logged in.
 */
public class UserSession {
    /**
     * Created lazily by getInstance, so every caller shares this one object and a change made on
     * one screen is seen everywhere.
     */
    static UserSession instance;

    /**
     * Set by init, load or save(Context, SharedPreferences). While it is null, save() writes
     * nothing.
     */
    SharedPreferences preferences;
    String uid = "";
    String login = "";
    String phone = "";
    String name = "";
    String surname = "";
    String patronymic = "";
    String email = "";
    String referralCode = "";
    String cardId = "";
    long hash;
    int id;
    boolean promoAvailable;
    int bonusesActivated;
    /**
     * The bonuses available to spend.
     */
    public int bonusBalance;
    int bonusesReserved;
    int bonusesForActivation;

    /**
     * Synchronized so that two threads calling first cannot each create a separate session.
     */
    public static synchronized UserSession getInstance() {
        if (instance == null) {
            instance = new UserSession();
        }
        return instance;
    }

    /**
     * Picks the preferences that save() writes to.
     */
    public void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Replaces every field, so values set in memory and not yet saved are lost. A missing key
     * gives "", 0 or false, the same values clear() sets.
     */
    public void load(Context context, SharedPreferences prefs) {
        preferences = prefs;
        uid = prefs.getString("uid", "");
        login = prefs.getString("login", "");
        phone = prefs.getString("phone", "");
        name = prefs.getString("name", "");
        surname = prefs.getString("surname", "");
        patronymic = prefs.getString("patronymic", "");
        email = prefs.getString("email", "");
        referralCode = prefs.getString("referral_code", "");
        cardId = prefs.getString("card_id", "");
        hash = prefs.getLong("hash", 0L);
        // Some keys differ from the field names ("client_id" for id, "bonuses_available" for
        // bonusBalance). load and save must use the same keys, or values are lost on restart.
        id = prefs.getInt("client_id", 0);
        promoAvailable = prefs.getBoolean("promo_available", false);
        bonusesActivated = prefs.getInt("bonuses_activated", 0);
        bonusBalance = prefs.getInt("bonuses_available", 0);
        bonusesReserved = prefs.getInt("bonuses_reserved", 0);
        bonusesForActivation = prefs.getInt("bonuses_for_activation", 0);
    }

    public void save() {
        // With no preferences there is nowhere to write, so the call is dropped without error.
        if (preferences != null) {
            save(null, preferences);
        }
    }

    public void save(Context context, SharedPreferences prefs) {
        // Remembers these preferences so that later calls to save() write to them too.
        preferences = prefs;
        // commit() writes synchronously, so the data is stored once save returns, and the calling
        // thread waits for the write.
        prefs.edit()
                .putString("uid", uid)
                .putString("login", login)
                .putString("phone", phone)
                .putString("name", name)
                .putString("surname", surname)
                .putString("patronymic", patronymic)
                .putString("email", email)
                .putString("referral_code", referralCode)
                .putString("card_id", cardId)
                .putLong("hash", hash)
                .putInt("client_id", id)
                .putBoolean("promo_available", promoAvailable)
                .putInt("bonuses_activated", bonusesActivated)
                .putInt("bonuses_available", bonusBalance)
                .putInt("bonuses_reserved", bonusesReserved)
                .putInt("bonuses_for_activation", bonusesForActivation)
                .commit();
    }

    /**
     * Forgets the client; save() then stores the empty session.
     */
    public void clear() {
        // The preferences reference stays set, so a following save() overwrites the stored client
        // with these empty values.
        uid = login = phone = name = surname = patronymic = email = referralCode = cardId = "";
        hash = 0L;
        id = 0;
        promoAvailable = false;
        bonusesActivated = bonusBalance = bonusesReserved = bonusesForActivation = 0;
    }

    public boolean isLoggedIn() {
        // Only the uid decides: a session with a name or phone but an empty uid counts as logged
        // out.
        return !StringUtils.isEmpty(uid);
    }

    /**
     * Sets the fields the server returns at sign-in. Login, email, card and bonus figures keep
     * their old values, and nothing is saved here.
     */
    public void setUserData(long hash, int id, String uid, String phone, String referralCode, String name,
                            String surname, String patronymic) {
        this.hash = hash;
        this.id = id;
        this.uid = text(uid);
        this.phone = text(phone);
        this.referralCode = text(referralCode);
        this.name = text(name);
        this.surname = text(surname);
        this.patronymic = text(patronymic);
    }

    /**
     * Maps null to "" so that the string fields, and the preference values written from them, are
     * never null.
     */
    static String text(String value) {
        return value == null ? "" : value;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = text(uid);
    }

    /**
     * The account phone given at registration.
     */
    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = text(login);
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = text(phone);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = text(name);
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = text(surname);
    }

    public void setPatronymic(String patronymic) {
        this.patronymic = text(patronymic);
    }

    public String getEmail() {
        return email;
    }

    /**
     * save true stores the session at once.
     */
    public void setEmail(String email, Boolean save) {
        this.email = text(email);
        // A null Boolean counts as false and does not fail on unboxing.
        if (save != null && save) {
            save();
        }
    }

    public long getHash() {
        return hash;
    }

    public void setHash(long hash) {
        this.hash = hash;
    }

    public int getId() {
        return id;
    }

    public int getBonusBalance() {
        return bonusBalance;
    }

    /**
     * Stores all four figures without saving; call save() to keep them.
     */
    public void setBonuses(int activated, int available, int reserved, int forActivation) {
        bonusesActivated = activated;
        bonusBalance = available;
        bonusesReserved = reserved;
        bonusesForActivation = forActivation;
    }

    /**
     * Takes the new figures; true when any of them differs from the stored ones.
     */
    public boolean bonusesChanged(int activated, int available, int reserved, int forActivation) {
        // The comparison must run before setBonuses overwrites the old values, or it would always
        // report no change. Example: stored balance 100 and new balance 120 give changed true, and
        // the balance becomes 120.
        boolean changed = activated != bonusesActivated || available != bonusBalance
                || reserved != bonusesReserved || forActivation != bonusesForActivation;
        setBonuses(activated, available, reserved, forActivation);
        return changed;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = text(cardId);
    }

    public boolean isPromoAvailable() {
        return promoAvailable;
    }

    public void setPromoAvailable(boolean value) {
        promoAvailable = value;
    }
}
