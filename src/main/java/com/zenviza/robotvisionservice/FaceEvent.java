/*
 * Parses one comma-separated face record into typed fields and answers head-pose questions about
 * it. Field 0 is ignored, fields 1 to 13 fill the fields below in order, and a missing or
 * unparsable numeric field keeps its default. The full name stays as stored until getFullName
 * decrypts it with a caller key. The pose tests all read the three headposes values, each
 * requiring the other axes to stay within 20 in magnitude.
 */
package com.zenviza.robotvisionservice;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class FaceEvent {
	public static final String TAG = "FaceEvent";

	private String nickname = "";
	private String fullname = "";
	private String age      = "";
	private String gender   = "";
	private boolean isSmile = false;
	/**
	 * Filled from fields 6, 7 and 8; stays zero for any value that is absent or not an integer.
	 */
	private int[] headposes = new int[3];
	
	/**
	 * Kept at -1 when field 9 is absent or not numeric.
	 */
	private int personId = -1;
	private int score    = 0;

	private String date  = "";
	private String last  = "";

	private int confidence = 0;
	
	public FaceEvent(String face){
		if(face==null) return;
		String[] arrs = face.split(",");
		
		// The index picks the field, so an input of "x,Bob" sets only nickname; split drops
		// trailing empty fields.
		for(int i=0;i<arrs.length;i++){
			switch(i) {
			case 1: nickname = arrs[i]; break;
			case 2: fullname = arrs[i]; break;
			case 3: gender = arrs[i]; break;
			case 4: age = arrs[i]; break;
			case 5: 
				// Any value other than exactly "1" means no smile.
				if(arrs[i].equals("1")){
					isSmile = true;
				} else {
					isSmile = false;
				}
				break;
			case 6: 
				try{
					headposes[0] = Integer.parseInt(arrs[i]);
				} catch(Exception e) {}
				break;
			case 7: 
				try{
					headposes[1] = Integer.parseInt(arrs[i]);
				} catch(Exception e) {}
				break;
			case 8: 
				try{
					headposes[2] = Integer.parseInt(arrs[i]);
				} catch(Exception e) {}
				break;
			case 9:
				try{
					personId = Integer.parseInt(arrs[i]);
				} catch(Exception e) {}
				break;
			case 10:
				try{
					score = Integer.parseInt(arrs[i]);
				} catch(Exception e) {}
				break;
			case 11: date = arrs[i]; break;
			case 12: last = arrs[i]; break;
			case 13: 
				try{
					confidence = Integer.parseInt(arrs[i]);
				} catch(Exception e) {}
				break;
			default : break;
			}
		}
	}
	
	public String getNickName() {
		return nickname;
	}

	/**
	 * Returns the stored text unchanged when decryption fails, for example with a null or short
	 * key.
	 */
	public String getFullName(String Key) {
		return decrypt(Key,fullname);
	}
	
	public String getAge() {
		return age;
	}
	
	public String getGender() {
		return gender;
	}
	
	public boolean getSmile() {
		return isSmile;
	}
	
	/**
	 * Returns the internal array itself, so changes by the caller alter later pose tests.
	 */
	public int[] getHeadPoses() {
		return headposes;
	}
	
	public int getPersonId() {
		return personId;
	}
	
	public int getConfidence() {
		return confidence;
	}
	
	public int getScore() {
		return score;
	}

	public String getDate() {
		return date;
	}

	public String getLast() {
		return last;
	}

	/**
	 * Carries fullname as stored, not decrypted.
	 */
	public String getInfo() {
		return new StringBuilder().append(personId).append(",").append(nickname).append(",").append(fullname).append(",").append(age).append(",").append(gender).append(",").append(confidence).toString();
	}
	
	public boolean isFaceDown() {
		if(Math.abs(headposes[0])>20 || Math.abs(headposes[2])>20) return false;
		// For example, poses {5,30,-10} give true: the first and third are within 20 and 30 lies
		// in [15,46).
		if(headposes[1]>=15 && headposes[1]<46) { return true; }
		return false;
	}

	public boolean isFaceUp() {
		if(Math.abs(headposes[0])>20 || Math.abs(headposes[2])>20) return false;
		if(headposes[1]<=-15 && headposes[1]>-46) { return true; }
		return false;
	}

	public boolean isFaceSide() {
		if(Math.abs(headposes[0])>20 || Math.abs(headposes[1])>20) return false;
		// For poses {0,0,-30} the magnitude 30 is in [15,46), so this returns true.
		if(Math.abs(headposes[2])>=15 && Math.abs(headposes[2])<46) { return true; }
		return false;
	}
	
	public boolean isFaceFront(int angle) {
		// With angle 10, poses {5,30,0} fail on the second value; the bound is inclusive.
		if(Math.abs(headposes[0])>angle || Math.abs(headposes[1])>angle || Math.abs(headposes[2])>angle) { return false; }
		return true;
	}

	/**
	 * Base64-decodes the text, then DES-decrypts it with a key from the first eight UTF-8 bytes of
	 * Key; any exception, including bad Base64 or padding, returns the input as it was.
	 */
	static String decrypt(String Key,String encryptedName) {	      
		String decryptedName = null;
        try {
            DESKeySpec keySpec = new DESKeySpec(Key.getBytes("UTF-8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);

            byte[] encryptedWithoutB64 = Base64.decode(encryptedName,Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] plainTextBytes = cipher.doFinal(encryptedWithoutB64);           
            // Uses the platform default charset.
            decryptedName = new String( plainTextBytes ); 
        } catch (Exception e) {
            return encryptedName;
        }
        return decryptedName;
	}
}
