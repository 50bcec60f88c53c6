/*
 * Plain data holder for one account: id, username, password, mail address, restore and online
 * flags, and GCM registration id, exposed only through one-field getters and setters. SplashScreen
 * rebuilds a saved User from JSON with Gson, which reads these private field names as keys, so
 * renaming a field stops older saved JSON from filling it.
 */
package cat.christian.gcmremotealarm.retrofit;

//User object
public class User {
	
	/**
	 * Stays 0 when the object comes from the no-argument constructor and setId is never called.
	 */
	private long id;
	private String username;
	private String password;
	private String mailaddress;
	private boolean restorerequired;
	private boolean isonline;
	private String regid;
	
	/**
	 * SplashScreen builds a User this way and fills only username and regid, so the other fields
	 * keep Java defaults: 0, null and false.
	 */
	public User() {
	}

	/**
	 * The email parameter is stored in mailaddress, and the argument order differs from the field
	 * order, so callers must match this signature.
	 */
	public User(String username, String password, String email, long id, boolean restorerequired, boolean isonline, String regid) {
		this.username= username;
		this.password= password;
		this.mailaddress= email;
		this.id= id;
		this.restorerequired = restorerequired;
		this.isonline = isonline;
		this.regid = regid;
	}
	
	public void setId(long id) {
		this.id = id;
	}

	public void setUsername(String username) {
		this.username = username;
	}
	
	public void setPass(String pass) {
		this.password = pass;
	}
	
	public void setMailaddress(String email) {
		this.mailaddress = email;
	}
	
	public void setRestorerequired(boolean restorerequired) {
		this.restorerequired = restorerequired;
	}
	
	public void setIsonline(boolean isonline) {
		this.isonline = isonline;
	}
	
	public void setRegid(String regid) {
		this.regid = regid;
	}
	
	public String getUsername() {
		return this.username;
	}
	
	public String getMailaddress() {
		return this.mailaddress;
	}
	
	public String getPassword() {
		return this.password;
	}
	
	public long getId() {
		return this.id;
	}
	
	public boolean getRestorerequired() {
		return this.restorerequired;
	}
	
	public boolean getIsonline() {
		return this.isonline;
	}
	
	public String getRegid() {
		return this.regid;
	}
}
