package com.zalsano.nextel.utils;

import android.text.TextUtils;

import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.BaseLocalizableModel;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Raw SQL lookups of rows in one language. Each row is a String[] whose columns follow the SELECT
 * order of its query.
 */
public class LocalizationUtils {

	/**
	 * Rows are id, firstName, fullName, companyName, image_id, sorted by first name ignoring case.
	 * The WHERE tests localization columns, so speakers with no localization in the language, or
	 * with a null name, are left out.
	 */
	private static final String ALL_SPEAKERS_QUERY = "SELECT "
			+ "speakers.id, speakerlocalizaion.firstName, speakerlocalizaion.fullName, speakers.companyName, speakers.image_id speakers "
			+ "FROM speakers " + "LEFT JOIN speakerlocalizaion ON speakers.id == speakerlocalizaion.ownerId_id "
			+ "WHERE speakerlocalizaion.firstName IS NOT NULL" 
			+ "   AND speakerlocalizaion.fullName IS NOT NULL   AND speakerlocalizaion.language == ? "
			+ "ORDER BY speakerlocalizaion.firstName COLLATE nocase";

	/**
	 * getAllSpeakers replaces the literal text "IN (?)" with the ids. If that text changes, the
	 * replace finds nothing and the query keeps a second placeholder that gets no argument. An
	 * empty id list gives "IN ()", which SQLite accepts and which matches no rows.
	 */
	private static final String ALL_SPEAKERS_BY_IDS_QUERY = "SELECT "
			+ "speakers.id, speakerlocalizaion.firstName, speakerlocalizaion.fullName, speakers.companyName, speakers.image_id speakers "
			+ "FROM speakers "
			+ "LEFT JOIN speakerlocalizaion ON speakers.id == speakerlocalizaion.ownerId_id "
			+ "WHERE speakerlocalizaion.firstName IS NOT NULL"
			+ "   AND speakerlocalizaion.fullName IS NOT NULL   AND speakerlocalizaion.language == ? "
			+ "   AND speakers.id IN (?) "
			+ "ORDER BY speakerlocalizaion.firstName COLLATE nocase";

	private static final String FAVORITE_SPEAKERS_QUERY = "SELECT "
			+ "speakers.id, speakerlocalizaion.firstName, speakerlocalizaion.fullName, speakers.companyName, speakers.image_id speakers "
			+ "FROM speakers " + "LEFT JOIN speakerlocalizaion ON speakers.id == speakerlocalizaion.ownerId_id "
			+ "WHERE speakerlocalizaion.firstName IS NOT NULL" 
			+ "   AND speakerlocalizaion.fullName IS NOT NULL   AND speakerlocalizaion.language == ? " 
			+ "   AND favorite == 1 "
			+ "ORDER BY speakerlocalizaion.firstName COLLATE nocase";

	/**
	 * The fourth column here is briefDescr, not companyName. Names are not required to be
	 * non-null. The caller's string is used as the LIKE pattern as given, so any wildcards must be
	 * in it.
	 */
	private static final String SEARCH_SPEAKERS_QUERY = "SELECT "
			+ "speakers.id, speakerlocalizaion.firstName, speakerlocalizaion.fullName, speakerlocalizaion.briefDescr, speakers.image_id speakers "
			+ "FROM speakers " + "LEFT JOIN speakerlocalizaion ON speakers.id == speakerlocalizaion.ownerId_id "
			+ "WHERE speakerlocalizaion.language == ? "
			+ "   AND (speakerlocalizaion.firstName LIKE ? "
			+ "   OR speakerlocalizaion.fullname LIKE ?) " 
			+ "ORDER BY speakerlocalizaion.firstName COLLATE nocase";

	/**
	 * Exhibitor rows put title first and id second, which is the reverse of the speaker queries.
	 */
	private static final String ALL_EXHIBITORS_QUERY = "SELECT "
			+ "exhibitorlocalization.title, exhibitormodel.id "
			+ "FROM exhibitormodel "
			+ "LEFT JOIN exhibitorlocalization ON exhibitormodel.id == exhibitorlocalization.ownerId_id "
			+ "WHERE exhibitorlocalization.language = ? " + "   AND exhibitorlocalization.title IS NOT NULL "
			+ "ORDER BY exhibitorlocalization.title COLLATE nocase";

	/**
	 * The same pattern is matched against both title and fullDescr. Unlike the list queries, null
	 * titles are not filtered out.
	 */
	private static final String SEARCH_EXHIBITORS_QUERY = "SELECT "
			+ "exhibitorlocalization.title, exhibitormodel.id "
			+ "FROM exhibitormodel "
			+ "LEFT JOIN exhibitorlocalization ON exhibitormodel.id == exhibitorlocalization.ownerId_id "
			+ "WHERE exhibitorlocalization.language = ? "
			+ "   AND (exhibitorlocalization.title LIKE ? "
			+ "   OR exhibitorlocalization.fullDescr LIKE ?) " 
			+ "ORDER BY exhibitorlocalization.title COLLATE nocase";

	private static final String FAVORITES_EXHIBITORS_QUERY = "SELECT "
			+ "exhibitorlocalization.title, exhibitormodel.id "
			+ "FROM exhibitormodel "
			+ "LEFT JOIN exhibitorlocalization ON exhibitormodel.id == exhibitorlocalization.ownerId_id "
			+ "WHERE exhibitorlocalization.language = ? "
			+ "   AND favorite == 1 "
			+ "   AND exhibitorlocalization.title IS NOT NULL " 
			+ "ORDER BY exhibitorlocalization.title COLLATE nocase";

	/**
	 * Placeholders bind company id first, then language, matching the argument order of
	 * getLocationsForExhibitor.
	 */
	private static final String LOCATIONS_BY_EXHIBITOR_QUERY = "SELECT "
			+ "locationlocalization.title " + "FROM locationmodel "
			+ "LEFT JOIN locationlocalization ON locationmodel.id == locationlocalization.ownerId_id "
			+ "LEFT JOIN companylocations ON locationmodel.id == companylocations.location_id "
			+ "WHERE locationlocalization.title IS NOT NULL "
			+ "   AND companylocations.company_id == ? "
			+ "   AND locationlocalization.language == ?";

	/**
	 * Gets list of all exhibitors in given language.
	 * 
	 * @param helper
	 *            helper to communicate with database
	 * @param language
	 *            currently used language
	 * @return list of all exhibitors titles & id equal locale specified.
	 * @throws SQLException
	 */
	public static List<String[]> getExhibitorsTitleData(SQLiteDataHelper helper,
			String language) throws SQLException {
		return helper.getExhibitorsDAO().queryRaw(ALL_EXHIBITORS_QUERY, language).getResults();
	}

	/**
	 * Gets list of all favorite exhibitors in given language.
	 * 
	 * @param helper
	 *            helper to communicate with database
	 * @param language
	 *            currently used language
	 * @return list of all favorite exhibitors titles & id equal language
	 *         specified.
	 * @throws SQLException
	 */
	public static List<String[]> getExhibitorsFavoriteTitleData(SQLiteDataHelper helper,
			String language) throws SQLException {
		return helper.getExhibitorsDAO().queryRaw(FAVORITES_EXHIBITORS_QUERY, language).getResults();
	}

	/**
	 * Get all locations for given exhibitor.
	 * 
	 * @param helper
	 *            helper to communicate with database
	 * @param exhId
	 *            exhibitorId for whom locations will be returned
	 * @param language
	 *            currently used language
	 * @return list of locations for given exhibitor.
	 * @throws SQLException
	 */
	public static List<String[]> getLocationsForExhibitor(
			SQLiteDataHelper helper, String exhId, String language)
			throws SQLException {
		return helper.getLocationModelDAO().queryRaw(LOCATIONS_BY_EXHIBITOR_QUERY,
				exhId, language).getResults();
	}

	/**
	 * Matches all exhibitors based on given query, mimic search functionality.
	 * 
	 * @param helper
	 *            helper to communicate with database
	 * @param query
	 *            query filter exhibitors based on it
	 * @param language
	 *            currently used language
	 * @return list of exhibitors which match the query.
	 * @throws SQLException
	 */
	public static List<String[]> findExhibitors(SQLiteDataHelper helper,
			String query, String language) throws SQLException {
		// Arguments bind in placeholder order: language, then the pattern for title, then the
		// pattern for fullDescr.
		return helper.getLocationModelDAO().queryRaw(SEARCH_EXHIBITORS_QUERY, language,
				query, query).getResults();
	}

	/**
	 * Gets list of all speakers in given language.
	 * 
	 * @param helper
	 *            helper to communicate with database
	 * @param lang
	 *            currently used language
	 * @return list of all speakers in given language.
	 * @throws SQLException
	 */
	public static List<String[]> getAllSpeakers(SQLiteDataHelper helper,
			String lang) throws SQLException {
		return helper.getSpeakersDAO().queryRaw(ALL_SPEAKERS_QUERY, lang).getResults();
	}
	
	/**
	 * Gets list of speakers with given ids in given language.
	 * 
	 * @param helper
	 *            helper to communicate with database
	 * @param ids
	 *            ids of speakers to return
	 * @param lang
	 *            currently used language
	 * @return list of speakers with given ids in given language.
	 * @throws SQLException
	 */
	public static List<String[]> getAllSpeakers(SQLiteDataHelper helper,
			List<Integer> ids, String lang) throws SQLException {
		// ids are integers, so they are put into the IN list directly
		return helper.getSpeakersDAO().queryRaw(
				ALL_SPEAKERS_BY_IDS_QUERY.replace("IN (?)", "IN (" + TextUtils.join(", ", ids) + ")"),
				lang).getResults();
	}

	/**
	 * Gets list of favorite speakers in given language.
	 * 
	 * @param helper
	 *            helper to communicate with database
	 * @param lang
	 *            currently used language
	 * @return list of favorite speakers in given language.
	 * @throws SQLException
	 */
	public static List<String[]> getFavoritesSpeakers(SQLiteDataHelper helper,
			String lang) throws SQLException {
		return helper.getSpeakersDAO().queryRaw(FAVORITE_SPEAKERS_QUERY, lang).getResults();
	}

	/**
	 * Matches all speakers based on query with user provided speakerName.
	 * 
	 * @param helper
	 *            helper to communicate with database
	 * @param query
	 *            query with user provided speakers name
	 * @param lang
	 *            currently used language
	 * @return list of speakers.
	 * @throws SQLException
	 */
	public static List<String[]> searchForSpeakers(SQLiteDataHelper helper,
			String query, String lang) throws SQLException {
		// Arguments bind in placeholder order: language, then the pattern for firstName, then the
		// pattern for fullname.
		return helper.getSpeakersDAO().queryRaw(SEARCH_SPEAKERS_QUERY, lang, query, query)
				.getResults();
	}
	
	/**
	 * Filter out localizable elements from list that are not visible.
	 * 
	 * @param localizables
	 *            list of localizable elements
	 */
	public static <T extends BaseLocalizableModel> void filter(List<T> localizables) {
		// Removing through the iterator avoids a ConcurrentModificationException. The list is
		// changed in place, so it must support remove(). An empty list is left unchanged.
		Iterator<T> iter = localizables.iterator();
		while (iter.hasNext()) {
			if (!iter.next().isVisible()) {
				iter.remove();
			}
		}
	}

}
