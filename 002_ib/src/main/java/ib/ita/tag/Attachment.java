/*
 * Gson-mapped attachment that carries raw button JSON under "button" and image details under
 * "image".
 */
package ib.ita.tag;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Attachment {
	
	@Expose @SerializedName("button")
	private JsonElement buttons;	// 버튼 정보
	
	@Expose @SerializedName("image")
	private KkoImgInfo img;			// 이미지 정보
	
	public void setImgInfo(KkoImgInfo imgInfo) {
		img = imgInfo;
	}
	
	public JsonElement getButtons() {
		return buttons;
	}

	public void setButtons(JsonElement buttons) {
		this.buttons = buttons;
	}
}
