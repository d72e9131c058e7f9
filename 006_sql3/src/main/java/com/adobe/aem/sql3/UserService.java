package com.adobe.aem.sql3;

/*
 * Interface to fetch user data based on userId
 */
public interface UserService {

	/**
	 * Returns user data as one String for the given userId.
	 */
	public String getUserData(String userId);
}
