package unnamed;

/**
 * One top-level comment of a video. CommentAdapter shows the author's avatar as the row's icon.
 */
public class YoutubeComment {

	/**
	 * Every field starts as "", so a getter returns null only if a setter was given null.
	 */
	private String authorImageUrl = "";
	private String comment = "";
	private String userName = "";
	private String publishedDate = "";

	public String getAuthorImageUrl() {
		return authorImageUrl;
	}

	public void setAuthorImageUrl(String authorImageUrl) {
		this.authorImageUrl = authorImageUrl;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPublishedDate(String publishedDate) {
		this.publishedDate = publishedDate;
	}
}
