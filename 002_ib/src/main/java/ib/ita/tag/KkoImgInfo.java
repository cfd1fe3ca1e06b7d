package ib.ita.tag;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Friend-talk image of a row, serialized by ItaTag under attachment.image. Only @Expose fields are
 * written, with the same key names as ItaTag's own img_url / img_link.
 */
public class KkoImgInfo
{
	@Expose @SerializedName("img_url")
	private String imgUrl;

	@Expose @SerializedName("img_link")
	private String imgLink;

	/**
	 * There are no getters. Gson reads these fields by reflection.
	 */
	public void setImgUrl(String imgUrl)
	{
		this.imgUrl = imgUrl;
	}

	public void setImgLink(String imgLink)
	{
		this.imgLink = imgLink;
	}
}
