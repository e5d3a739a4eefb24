/*
 * Persists the player's progress in one private SharedPreferences file named "Kage": health,
 * lives, the current map path, the current and previous weapon, a level per weapon, and a throw
 * count. getInstance creates one shared instance on first use and returns it on every later call.
 * Every getter falls back to a default when its key has never been written. Each save method opens
 * its own editor and commits a single key, so the values are written one at a time.
 */
package com.seltavex.neiht.SavedGame;

import android.content.Context;
import android.content.SharedPreferences;

import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.Kage;
import com.seltavex.neiht.character.twodirectioncharacter.kagecharacter.KageWeapon;
import com.seltavex.neiht.constants.GameConstants;

public class SavedGame implements GameConstants {
    SharedPreferences sharedPreferences;
    private static SavedGame kagesavedgame = null;

    /**
     * Only the Context passed on the first call builds the instance; any Context passed later is
     * ignored.
     */
    public static SavedGame getInstance(Context context) {
        if (kagesavedgame == null) {
            kagesavedgame = new SavedGame(context);
        }
        return kagesavedgame;
    }

    private SavedGame(Context context) {
        // MODE_PRIVATE: the file belongs to this app alone.
        this.sharedPreferences = context.getSharedPreferences("Kage", Context.MODE_PRIVATE);
    }

    /**
     * Until something is saved, health and life start at Kage's maximums and the map starts at the
     * first entry of stages.
     */
    public int getHealth() {
        return this.sharedPreferences.getInt("health", Kage.MAXHEALTH);
    }

    public void saveHealth(int health) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putInt("health", health);
        // commit() writes to storage synchronously before it returns, and its boolean result is
        // discarded here, as in every save method.
        editor.commit();
    }

    public int getLife() {
        return this.sharedPreferences.getInt("life", Kage.MAXLIFE);
    }

    public void saveLife(int life) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putInt("life", life);
        editor.commit();
    }

    public String getMap() {
        return this.sharedPreferences.getString("map", stages[0]);
    }

    public void saveMap(String mappath) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putString("map", mappath);
        editor.commit();
    }

    /**
     * The weapon string itself is the key, so each weapon keeps its own level, and a weapon whose
     * level was never saved reads as 1.
     */
    public int getWeaponLevel(String kageweapon) {
        return this.sharedPreferences.getInt(kageweapon, 1);
    }

    public void saveWeaponLevel(String kageweapon, int level) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putInt(kageweapon, level);
        editor.commit();
    }

    /**
     * Weapons are stored by enum name, and both the current and the previous weapon default to the
     * name of KIEM.
     */
    public String getWeapon() {
        return this.sharedPreferences.getString("weapon", KageWeapon.KIEM.name());
    }

    public void saveWeapon(String kageweapon) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putString("weapon", kageweapon);
        editor.commit();
    }

    public String getPreWeapon() {
        return this.sharedPreferences.getString("preweapon", KageWeapon.KIEM.name());
    }

    public void savePreWeapon(String kageweapon) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putString("preweapon", kageweapon);
        editor.commit();
    }

    /**
     * Reads 0 until saveThrowNb has been called.
     */
    public int getThrowNb() {
        return this.sharedPreferences.getInt("thrownb", 0);
    }

    public void saveThrowNb(int thrownb) {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putInt("thrownb", thrownb);
        editor.commit();
    }
}
