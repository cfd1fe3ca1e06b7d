/*
 * Gson-mapped button description whose fields map one-to-one to snake_case JSON keys.
 */
package ib.ita.tag;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class KkoBtnInfo {

	@Expose
	@SerializedName("name")
	private String name;
	@Expose
	@SerializedName("type")
	private String type;
	@Expose
	@SerializedName("url_pc")
	private String url_pc;
	@Expose
	@SerializedName("url_mobile")
	private String url_mobile;
	@Expose
	@SerializedName("scheme_ios")
	private String scheme_ios;
	@Expose
	@SerializedName("scheme_android")
	private String scheme_android;
	@Expose
	@SerializedName("target")
	private String		target;
	
	public void setName(String name) {
		this.name = name;
	}
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * Setter names differ from the JSON keys: setUrlPC fills "url_pc" and setSchemeAos fills
	 * "scheme_android".
	 */
	public void setUrlPC(String url_pc) {
		this.url_pc = url_pc;
	}
	public void setUrlMobile(String url_mobile) {
		this.url_mobile = url_mobile;
	}
	public void setSchemeIos(String scheme_ios) {
		this.scheme_ios = scheme_ios;
	}
	public void setSchemeAos(String scheme_android) {
		this.scheme_android = scheme_android;
	}
	
	public String getName() {
		return name;
	}
	public String getType() {
		return type;
	}
	public String getUrlPC() {
		return url_pc;
	}
	public String getUrlMobile() {
		return url_mobile;
	}
	public String getSchemeIos() {
		return scheme_ios;
	}
	public String getSchemeAos() {
		return scheme_android;
	}
	public String getTarget() {
		return target;
	}
	/**
	 * target has no formatting rule here; whatever string is set is written as is.
	 */
	public void setTarget(String target) {
		this.target = target;
	}
}
