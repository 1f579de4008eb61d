package com.zalsano.nextel.utils;

import android.util.Base64;

import com.zalsano.nextel.models.mainmodels.UserModel;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class NetworkingUtils {

	/**
	 * Row id 0 holds the local user. It is created with user id "-1" if absent, and its user id is
	 * returned.
	 */
	public static synchronized String ensureSelfUserExist(RuntimeExceptionDao<UserModel, Integer> usersDAO) {
		UserModel selfUser = usersDAO.queryForId(0);
		
		if (selfUser == null) {
			selfUser = new UserModel();
			selfUser.setId(0);
			selfUser.setUserID("-1");
			usersDAO.createOrUpdate(selfUser);
		}
		return selfUser.getUserID();
	}

	/**
	 * The form in which the networking password is kept locally: "salt:hash" of a salted PBKDF2,
	 * both in Base64, so the stored value never holds the password itself.
	 */
	public static String hashPassword(String password) {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return hashPassword(password, salt);
	}

	/**
	 * Whether password is the one that hashPassword turned into stored.
	 */
	public static boolean passwordMatches(String password, String stored) {
		int cut = stored.indexOf(':');
		return cut > 0 && stored.equals(hashPassword(password, Base64.decode(stored.substring(0, cut), Base64.NO_WRAP)));
	}

	private static String hashPassword(String password, byte[] salt) {
		try {
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
			return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
