/*
 * Retrofit interface whose methods map to POST endpoints on the server, either with a User
 * serialized as the JSON body or with values placed into {name} path segments. The return types
 * are plain values with no callback, so each call blocks until the reply arrives and raises
 * RetrofitError on failure. That is why SplashScreen calls them from doInBackground and catches
 * RetrofitError.
 */
package cat.christian.gcmremotealarm.retrofit;

import java.util.List;

import retrofit.http.Body;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;

public interface UserSvcApi {
	
	/*
	 * Methods to send info to the server or to get a list (if needed)
	 * Sending a pojo User refers to the info of the device that sends the post
	 */
	
	@Headers({
		"Accept: application/json",
		"Content-Type: application/json"
	})
	@POST("/add")
	public Integer addUser(@Body User u);
	
	/**
	 * SplashScreen sends a User holding only username and regid here.
	 */
	@POST("/setRegId")
	public int setRegId(@Body User u);
	
	@POST("/alarm/{sender}/{password}/{recipient}/{type}/{message}")
	public int alarm(@Path("sender") String sender,
			@Path("password") String password,
			@Path("recipient") String recipient,
			@Path("type") int type,
			@Path("message") String message);
	
	@POST("/deleteAccount")
	public Integer deleteAccount(@Body User u);
	
	@POST("/login")
	public List<Long> loginUser(@Body User u);
	
	@POST("/logoutUser")
	public List<Long> logoutUser(@Body User u);
	
	@POST("/paired")
	public List<String> paired(@Body User u); 
	
	@POST("/pairsonline")
	public List<String> pairsOnline(@Body User u); 
	
	/**
	 * SplashScreen reads this reply as pairs of names: for user "me", ["me","bob","ann","me"]
	 * becomes outgoing ["bob"] and incoming ["ann"].
	 */
	@POST("/pending")
	public List<String> pending(@Body User u); 
	
	///Orden de la lista
	@POST("/pendingIdSender")
	public List<Long> pendingIdSender(@Body User u); 
	///Orden de la lista
	@POST("/pendingIdRecipient")
	public List<Long> pendingIdRecipient(@Body User u); 
	
	@POST("/request/{sender}/{recipient}")
	public int request(@Path("sender") String sender, @Path("recipient") String recipient);  
	
	/**
	 * Takes a long id, the same element type that pendingIdSender and pendingIdRecipient return.
	 */
	@POST("/accept/{id}")
	public boolean accept(@Path("id") long id);
	
	@POST("/reject/{id}")
	public boolean reject(@Path("id") long id);
	
	@POST("/restore/{user}")
	public int restorePassword(@Path("user") String user);
	
	/**
	 * Sends the account as the JSON body and the new password as a path segment.
	 */
	@POST("/change/{newpass}")
	public int changePassword(@Body User u, @Path("newpass") String newpass);
	
	@POST("/unpair/{user1}/{user2}/{password}")
	public int unpair(@Path("user1") String user1, @Path("user2") String user2, @Path("password") String password);
	
	@POST("/search/{user}")
	public List<String> search(@Path("user") String user);
}
