/*
 * Holds the app's endpoint addresses as string constants, read through static access. Some are
 * built when the class loads by joining BASE_URL or GCM_BASE with a path, and others spell out
 * their host in full. Addresses ending in "=" expect the caller to append one value. Those holding
 * %s or %d are templates for String.format, filled in the order the markers appear. REGISTER,
 * accesTokenUrl, BASE_URL_CHANNEL and BASE_URL_HOME are not final, so any code may reassign them
 * at run time.
 */
package com.renvofen.malayalamtalkies.util;

public class Urls {
	/**
	 * The trailing slash lets the constants below join a bare path, so MOVIES becomes
	 * ".../cinema/v1/movies".
	 */
	public static final String BASE_URL = "http://tablet.cinemaportal.example/cinema/v1/";
	public static final String MOVIES = BASE_URL + "movies";
	/**
	 * Ends in "tid=" so the caller appends the id; appending 12 gives "...localities?tid=12". The
	 * three constants with the same shape below work alike.
	 */
	public static final String REFINE_LOCALITY = BASE_URL + "localities?tid=";

	public static final String THEATER = BASE_URL + "theaters?q=";
	public static final String REFINE_TOWNS = BASE_URL + "towns?did=";
	public static final String MOVIE_DETAILS = BASE_URL + "movies/details?movieId=";
	public static final String THEATER_DETAILS = BASE_URL + "theater/details?tid=";
	public static final String REFINE_DISTRICTS = BASE_URL + "districts";

	/**
	 * Plus signs are the form-encoded spaces between scope values; LOGIN_URL writes the same four
	 * scopes inline instead of using this constant.
	 */
	public static final String SCOPE = "email+openid+profile+offline_access";
	public static final String CHANNEL_URL = "http://feeds.cinemaportal.example/content/mm/ml/public-feed-configurations/movies-channels-feeds-configuration/jcr:content/col_top/feed_listing.feed.movie.json";
	public static final String MOVIES_URL = "http://feeds.cinemaportal.example/content/mm/ml/public-feed-configurations/movies-channels-feeds-configuration/jcr:content/col_top/feed_listing/par/movie_feed_section.feed.movieandroid.json";

	/**
	 * LOGIN_URL concatenates this value, but REGISTER repeats it literally, so a change here must
	 * be copied there.
	 */
	public static final String CLIENT_ID = "YOUR_CLIENT_ID";
	/**
	 * LOGIN_URL and REGISTER both repeat this address literally rather than referencing the
	 * constant.
	 */
	public static final String REDIRECT_URI = "http://app.cinemaportal.example";
	public static final String TOKEN_ENDPOINT = "https://id.cinemaportal.example/token";

	/**
	 * The string split across lines joins into "&prompt=consent". The first %s takes a fresh
	 * random nonce for each sign-in, which the id token must carry back; the second takes the PKCE
	 * code challenge; with method S256 that is the base64url SHA-256 of the verifier later sent to
	 * TOKEN_ENDPOINT.
	 */
	public static final String LOGIN_URL = "https://id.cinemaportal.example/authorize?scope=email+openid+profile+offline_access&response_type=code&client_id=" + CLIENT_ID + "&redirect_uri=" + "http://app.cinemaportal.example" + "&nonce=%s&prompt" +
			"=consent&code_challenge_method=S256&code_challenge=%s";


	/**
	 * The caller appends the id token after "id_token_hint=".
	 */
	public static final String LOGOUT = "https://id.cinemaportal.example/end_session?id_token_hint=";
	/**
	 * The %s take, in order, a fresh random state (the redirect must bring it back), the PKCE S256
	 * code challenge and a fresh random nonce, new for each registration as in LOGIN_URL.
	 */
	public static String REGISTER = "https://id.cinemaportal.example/authorize?scope=openid+email+profile+offline_access&response_type=code&client_id=YOUR_CLIENT_ID&redirect_uri=http://app.cinemaportal.example&state=%s" +
			"&code_challenge=%s&code_challenge_method=S256&nonce=%s&landing=register";

	/**
	 * The %s takes the video id; formatting with "abc" gives ".../vi/abc/0.jpg".
	 */
	public static final String YOUTUBE_THUMBNAIL = "http://img.youtube.com/vi/%s/0.jpg";

	/**
	 * %s is inserted straight after "movie_feed_section", and the string stops at "feed." so the
	 * caller appends the rest.
	 */
	public static final String CHANNEL_BASE_URL = "http://feeds.cinemaportal.example/content/mm/ml/public-feed-configurations/movies-channels-feeds-configuration/jcr:content/col_top/feed_listing/par/movie_feed_section%s.feed.";

	public static final String TRAILERS_URL = "http://feeds.cinemaportal.example/content/mm/ml/public-feed-configurations/movie-trailers/jcr:content/col_top/feed_listing/par/feed_section.feed.json";

	/**
	 * %d needs an integer; formatting with 2 gives "...feed.2.json", while passing a String throws
	 * IllegalFormatConversionException.
	 */
	public static final String VIDEO_GALLERY = "http://feeds.newsportal.example/videos/jcr:content/col_top/feed_listing/par/feed_section/par/feed_sub_section_5.feed.%d.json";

	public static final String VIDEO_URL = "http://mobilenews.cinemaportal.example/v3/videos/getUrl/1?lang=eng";

	/**
	 * The bracketed markers are literal text, and nothing in this class replaces them.
	 */
	public static final String AKAMAI_ADS_URL = "https://pubads.g.doubleclick.net/gampad/ads?sz=640x480|400x300|640x480|400x300&iu=/YOUR_NETWORK_CODE/YOUR_AD_UNIT&impl=s&gdfp_req=1&env=vp&output=xml_vast2&unviewed_position_start=1&url=[referrer_url]&description_url=[description_url]&correlator=[timestamp]";

	public static final String SHARE_TEXT = "https://play.google.com/store/apps/details?id=com.renvofen.malayalamtalkies&hl=en";

	/**
	 * First %s follows "feed_section" and the second sits between ".feed" and ".json".
	 */
	public static final String TRAILERS_DETAIL_URL = "http://feeds.cinemaportal.example/content/mm/ml/public-feed-configurations/movie-trailers/jcr:content/col_top/feed_listing/par/feed_section%s.feed%s.json";

	public static final String PHOTO_URL_BASE = "http://feeds.cinemaportal.example/content/mm/ml/public-feed-configurations/movies-channels-feeds-configuration/_jcr_content/col_top/feed_listing/par/%s.feed%s.json";

	public static final String IREACT_BASE_URL = "https://react.cinemaportal.example/";

	/**
	 * The reaction endpoints below repeat IREACT_BASE_URL's host literally instead of
	 * concatenating it.
	 */
	public static final String CAST_VOTES = "https://react.cinemaportal.example/votes";

	public static final String GCM_BASE = "http://apn.cinemaportal.example/";
	/**
	 * GCM_BASE's trailing slash makes these ".../register" and ".../unregister".
	 */
	public static final String GCM_REGISTER = GCM_BASE + "register";
	public static final String GCM_UNREGISTER = GCM_BASE + "unregister";
	public static final String RATING_BASE = "https://react.cinemaportal.example/ratings";

	public static final String REPLIES_BASE = "https://react.cinemaportal.example/replies";

	public static final String MOVIE_RATING = "https://react.cinemaportal.example/ratings?movie_url=";

	public static final String PROFILE_EDIT = "https://id.cinemaportal.example/user/edit";

	public static final String COMMENTS_BASE = "https://react.cinemaportal.example/comments";

	/**
	 * String.format does no URL encoding, so a news_url containing & or ? must be encoded before
	 * it is passed.
	 */
	public static final String COMMENT_COUNT = "https://react.cinemaportal.example/ccount?type=%s&news_url=%s";

	public static final String MOVIE_REVIEW_BASE = "https://react.cinemaportal.example/reviews";

	public static final String REPORT_SPAM = "https://react.cinemaportal.example/report_abuse";

	/**
	 * Arguments go in order: article URL, then count and page number as integers, e.g.
	 * format(MOVIE_REVIEWS, url, 10, 1).
	 */
	public static final String MOVIE_REVIEWS = "https://react.cinemaportal.example/reviews?app_id=YOUR_REVIEWS_APP_ID&article_url=%s&count=%d&page_num=%d&require_hotreview=yes";

	public static final String YOUR_REVIEW = BASE_URL + "yourReview";

	public static final String YOUR_REVIEW_MOVIE_DETAIL = BASE_URL + "yourReview/details?review=%s";
	public static final String ABOUTUS = "http://www.cinemaportal.example/content/mm/ml/about-us.html";
	public static final String TERMS = "http://www.cinemaportal.example/content/mm/ml/terms-of-use.html";
	public static final String PRIVACYPOLICY = "http://www.cinemaportal.example/content/mm/ml/privacy.html";

	public static final String GET_VIDEO_URL = "http://mobilenews.cinemaportal.example/v3/videos/getUrl/1?lang=eng";

	public static final String VERSION_BANNERS_URL = GCM_BASE+"getAdvts?type=android&appId=3";
	public static String accesTokenUrl = "http://apn.cinemaportal.example/token";
	/**
	 * These start empty and nothing here assigns them, so concatenating them before another class
	 * sets them yields only the appended suffix.
	 */
	public static String BASE_URL_CHANNEL ="";
	public static String BASE_URL_HOME ="";

}
