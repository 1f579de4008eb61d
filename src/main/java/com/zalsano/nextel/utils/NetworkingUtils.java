package com.zalsano.nextel.utils;

import com.zalsano.nextel.models.mainmodels.UserModel;
import com.j256.ormlite.dao.RuntimeExceptionDao;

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
}
