/*
 * Tag data serialised to and from JSON with Gson; only fields marked @Expose are written or read.
 * The constructors fill the index, sender key, template code and response method, and the setters
 * fill the optional fields. toJson() produces the string and getItaTagFromJson() parses one back.
 * Free-form extra data is carried as a nested JSON object under "ita_extra".
 */
package ib.ita.tag;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ItaTag {
	/**
	 * A single shared Gson instance; excludeFieldsWithoutExposeAnnotation keeps the unannotated
	 * fields below out of the JSON.
	 */
	protected static Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

	@Expose @SerializedName ("Db Index")
	protected String dbIndex;
	
	@Expose @SerializedName ("Sender Key")
	protected String senderKey;
	
	@Expose @SerializedName ("Template Code")
	protected String templateCode;
	
	@Expose @SerializedName ("Response Method")
	protected String responseMethod;

	@Expose @SerializedName ("message_group_code")
	protected String messageGroupCode;

	@Expose @SerializedName ("attachment_type")
	protected String	attachmentType;

	@Expose @SerializedName ("attachment_name")
	protected String 	attachmentName;

	@Expose @SerializedName ("attachment_url")
	protected String 	attachmentUrl;
	
	@Expose @SerializedName ("img_url")
	protected String img_url;	// 다음톡으로 이미지 URL이 넘어올 때 지정으로 사용된다. 
	
	@Expose @SerializedName ("img_link")
	protected String img_link;	// 다음톡으로 이미지 링크가 따로 넘어올 때 지정으로 사용된다. 

	@Expose @SerializedName ("timeout")
	protected String timeout;
	
	@Expose @SerializedName ("attachment")
	protected Attachment attachment;	// 첨부 정보
	
	@Expose @SerializedName ("ad_flag")
	protected String	 ad_flag;	// 광고 붙일땐 ad_flag=Y 추가
	
	/**
	 * Stored as a JSON object, so arbitrary nested keys appear under "ita_extra" without a
	 * matching Java class.
	 */
	@Expose @SerializedName ("ita_extra")
	private JsonObject ita_extra;		// 사용자 원문 포함 그외 다 넣음(request, result)
	
	protected String iContentType = "F"; //암복호화 컨텐츠 유형(F:전체 압복호화, P:일부 암복호화
	protected String iRequestTimeout = "3600" ; //전문 Timeout 설정

	/**
	 * The index is kept as a decimal string, for example 7 becomes "7".
	 */
	public ItaTag(int dbIndex) {
		this.dbIndex	= Integer.toString(dbIndex);
	}
	
	/**
	 * Without an explicit response method, "push" is used.
	 */
	public ItaTag(int dbIndex, String senderKey, String templateCode) {
		
		this(dbIndex, senderKey, templateCode, "push");
	}

	public ItaTag(int dbIndex, String senderKey, String templateCode, String responseMethod) {
		
		this(dbIndex);

		this.senderKey 			= senderKey;
		this.templateCode 		= templateCode;
		this.responseMethod 	= responseMethod;
	}
	
	@Override
	public String toString() {
		
		// Same output as toJson(), so logging a tag prints its JSON form.
		return gson.toJson(this);
	}

	public String toJson() {
		
		return gson.toJson(this);
	}

	/**
	 * Keys missing from the input leave their fields unset; keys without an exposed field are
	 * ignored.
	 */
	public static ItaTag getItaTagFromJson(String jsonStr) {
		return gson.fromJson(jsonStr, ItaTag.class);
	}
	
	public String getDbIndex() {
		return dbIndex;
	}
	public void setDbIndex(String dbIndex) {
		this.dbIndex = dbIndex;
	}
	
	public String getSenderKey() {
		return senderKey;
	}
	
	public void setSenderKey(String senderKey) {
		this.senderKey = senderKey;
	}
	public String getTemplateCode() {
		return templateCode;
	}
	
	public void setTemplateCode(String templateCode) {
		this.templateCode = templateCode;
	}
	
	public String getResponseMethod() {
		return responseMethod;
	}
	
	public void setResponseMethod(String responseMethod) {
		this.responseMethod = responseMethod;
	}
	
	public void setMessageGroupCode(String messageGroupCode) {
		this.messageGroupCode = messageGroupCode;
	}

	public void setAttachmentType(String attachmentType) {
		this.attachmentType = attachmentType;
	}
	
	public void setAttachmentName(String attachmentName) {
		this.attachmentName = attachmentName;
	}

	public void setAttachmentUrl(String attachmentUrl) {
		this.attachmentUrl = attachmentUrl;
	}
	
	public void setImageURL(String img_url) {
		
		this.img_url = img_url;
	}
	
	public void setImageLink(String img_link) {
		
		this.img_link = img_link;
	}
	
	public void setResponseTimeout(String timeout) {
		
		this.timeout = timeout;
	}
	
	public void setAttachment(Attachment attachment) {
		this.attachment = attachment;
	}
	
	public void setAdFlag(String ad_flag) {
		
		this.ad_flag = ad_flag;
	}
	
	public JsonObject getIta_extra() {
		return ita_extra;
	}

	public void setIta_extra(JsonObject ita_extra) {
		this.ita_extra = ita_extra;
	}
	
	/**
	 * Demo that builds a tag, attaches a parsed JSON object as its extra data and prints the
	 * result. Gson's default skips null fields, so unset optional fields do not appear in the
	 * output.
	 */
	public static void main(String[] args) {

		int dbIndex = 0;
		String senderKey = "senderkey";
		String templateCode = "tCode";
		String responseMethod = "push";
		
		String optionalData = "{\r\n"+
				"   \"supplement\":{\r\n"+
				"      \"quick_reply\":[\r\n"+
				"         {\r\n"+
				"            \"type\":\"AL\",\r\n"+
				"            \"name\":\"앱에서 확인하기\",\r\n"+
				"            \"url_mobile\":\"http://www.kakao.com\",\r\n"+
				"            \"url_pc\":\"\",\r\n"+
				"            \"scheme_android\":\"daumapps://open\",\r\n"+
				"            \"scheme_ios\":\"daumapps://open\"\r\n"+
				"         },\r\n"+
				"         {\r\n"+
				"            \"type\":\"BK\",\r\n"+
				"            \"name\":\"상담하기\"\r\n"+
				"         }\r\n"+
				"      ]\r\n"+
				"   },\r\n"+
				"   \"title\":\"10000\"\r\n"+
				"}";
		
		ItaTag itaTag = new ItaTag(dbIndex, senderKey, templateCode, responseMethod);

		JsonParser parser = new JsonParser();
		JsonElement jsonElem = parser.parse(optionalData);
		JsonObject jsonObj = jsonElem.getAsJsonObject();
		
		// addProperty replaces an existing key, so "title" changes from "10000" to "title222"
		// while "supplement" stays as parsed.
		jsonObj.addProperty("request_timeout", "3600");
		jsonObj.addProperty("app_user_id", "appuserid1111");
		jsonObj.addProperty("title", "title222");
		
		itaTag.setIta_extra(jsonObj);
		
		
		String json = itaTag.toJson();

		System.out.println(json);
		
		// get returns null when the key is absent, hence the check before reading it as a string.
		JsonElement jsonElemApp = jsonObj.get("app_user_id");
		if (jsonElemApp != null) {
			System.out.println("app_user_id:" + jsonElemApp.getAsString());
		}
	}
}
