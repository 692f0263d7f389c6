/*
 * Holds the login data for an RTU server, with nulls turned into empty strings and the domain's
 * ROOT prefix stripped. It passes between Android components as a Parcelable and turns into an
 * AuthNode whose server is the host part of the URL. Reading from a parcel runs back through the
 * constructor, so the same normalisation applies there.
 */
package ru.beldavo.rtuprototype.auth.vendor.er;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

import ru.beldavo.rtuprototype.model.AuthNode;

public class RtuCredentials implements Parcelable {
	private String mUrl;
	private String mLogin;
	private String mPassword;
	private String mDomain;

    public static final Parcelable.Creator<RtuCredentials> CREATOR = new Parcelable.Creator<RtuCredentials>() {
        @Override
        public RtuCredentials createFromParcel(Parcel source) {
            String url = source.readString();
            String login = source.readString();
            String password = source.readString();
            String domain = source.readString();

            return new RtuCredentials(url, login, password, domain);
        }

        @Override
        public RtuCredentials[] newArray(int size) {
            return new RtuCredentials[size];
        }
    };
	
	/**
	 * The domain ends up as follows: null or ROOT gives an empty string, ROOT.a.b gives a.b, and
	 * anything else is kept as given.
	 */
	public RtuCredentials (String url, String login, String password, String domain) {
		mUrl = url == null ? "" : url;
		mLogin = login == null ? "" : login;
		mPassword = password == null ? "" : password;
		mDomain = domain == null ? "" : domain;
        if (domain == null || domain.equals("ROOT")) {
            mDomain = "";
        }
        else if (domain.startsWith("ROOT.")) {
            mDomain = domain.substring("ROOT.".length());
        }
        else {
            mDomain = domain;
        }
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public String getLogin() {
		return mLogin;
	}
	
	public String getPassword() {
		return mPassword;
	}
	
	public String getDomain() {
		return mDomain;
	}
	
	public String getServerPath() {
		String ret = mUrl;
		if (ret.startsWith("http://")) {
			ret = ret.substring("http://".length());
		} else if (ret.startsWith("https://")) {
			ret = ret.substring("https://".length());
		}
		
		return ret.split("/mobile_request/get\\.aspx\\?")[0];
	}
	
	public AuthNode toAuthNode() {
		return toAuthNode(true);
	}
	
	public AuthNode toAuthNode(boolean isUserNode) {
		AuthNode ret = new AuthNode(isUserNode);
		// A random UUID names the node, so each call yields a node with a new name.
		ret.setName(UUID.randomUUID().toString());
		ret.addServer(getServerPath());
		ret.setDomain(mDomain);
		ret.setText("");

		return ret;
	}

	@Override
	public String toString() {
		// Each password character becomes an asterisk, which hides the password but keeps its
		// length.
		return "[url=" + mUrl + ", " + 
				"login=" + mLogin + ", " + 
				"password=" + mPassword.replaceAll(".", "*") + ", " + 
				"domain=" + mDomain + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the order of the reads in CREATOR.
        dest.writeString(mUrl);
        dest.writeString(mLogin);
        dest.writeString(mPassword);
        dest.writeString(mDomain);
	}
}
