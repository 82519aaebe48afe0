/*
 * Reads position lists from bundled JSON assets and keeps a list of position strings encrypted in
 * default SharedPreferences. getPositionList maps a POS_TITLE to an asset file and has Jackson
 * read it into ChoosePosObject entries. setUserPurchasePosition encrypts a string with
 * StringCipher and stores it. getPositionArray decrypts the same key and parses it with Gson, so
 * whatever is stored must be a JSON array of strings.
 */
package com.selmetec.positionsetup;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.dorvinex.chessapp.util.CryptoKeys;
import com.dorvinex.common.util.PrefsUtil;
import com.dorvinex.common.util.StringCipher;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PositionUtil {

    private static final String PURCHASE_POSITION = "purchaseposition";
    private static final String TAG = "PositionUtil";
    static Random rand = new Random();
    public static final Charset charsetUTF8 = Charset.forName("utf-8");

    /**
     * Each constant pairs a SKU string with a short name; getFileName picks its asset by ordinal.
     */
    public enum POS_TITLE {
        opening("com.selmetec.position.opening", "opening"),
        middle("com.selmetec.position.middle", "middle"),
        ending("com.selmetec.position.ending", "ending");

        public final static String SELETED_NAME = "selectedposname";
        String sku;
        String name;

        POS_TITLE(String sku, String name) {
            this.sku = sku;
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        public String getSku() {
            return this.sku;
        }
    }



    /**
     * Only opening and middle are tested; every other title, which here is just ending, maps to
     * the ending file. A null title throws on ordinal().
     */
    private static String getFileName(POS_TITLE title) {

        String fileName;

        if (title.ordinal() == POS_TITLE.opening.ordinal()) {

            fileName = "opening_position.json";

        } else if (title.ordinal() == POS_TITLE.middle.ordinal()) {

            fileName = "middle_position.json";
        } else {

            fileName = "ending_position.json";
        }
        return fileName;

    }

    /**
     * Returns an empty list when nothing is stored. Otherwise the text must decrypt to a JSON
     * array of string elements, or the Gson calls throw.
     */
    public static List<String> getPositionArray(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String encrypted_json = prefs.getString(PURCHASE_POSITION, null);
        List<String> positionList = new ArrayList<>();
        if (encrypted_json != null) {

            StringCipher stringCipher = new StringCipher(new String(CryptoKeys.KEY));
            String decrptedData = stringCipher.decrypt(encrypted_json);

            for (JsonElement i : new JsonParser().parse(decrptedData).getAsJsonArray()) {
                positionList.add(i.getAsString());
            }
        }
        return positionList;
    }


    public static List<ChoosePosObject> getPositionList(Context context, POS_TITLE title) {
        String fileName = getFileName(title);
        // Returns null when the asset can't be opened or read.
        return new PositionUtil().readFile(context, fileName);
    }


    /**
     * Replaces any earlier value; the editor is committed through PrefsUtil.apply.
     */
    public static void setUserPurchasePosition(String data, Context context) {

        String encryptJSon = new StringCipher(new String(CryptoKeys.KEY)).encrypt(data);
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putString(PURCHASE_POSITION, encryptJSon);
        PrefsUtil.apply(prefs);
    }

    /**
     * An IOException, including a missing asset, is printed and gives null instead of a list.
     */
    public List<ChoosePosObject> readFile(Context context, String filename) {
        try {

            InputStream inputStream = context.getAssets().open(filename);
            ObjectMapper mapper = new ObjectMapper();
            List<ChoosePosObject> movesList = mapper.readValue(inputStream,
                    new TypeReference<List<ChoosePosObject>>() {
                    });
            return movesList;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


}
