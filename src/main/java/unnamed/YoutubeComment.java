package unnamed;

/**
 * One top-level comment of a video. commentId holds the author's avatar URL: CommentAdapter shows
 * it as the row's icon.
 */
public class YoutubeComment {

	private String commentId = "";
	private String comment = "";
	private String userName = "";
	private String publishedDate = "";

	public String getCommentId() {
		return commentId;
	}

	public void setCommentId(String commentId) {
		this.commentId = commentId;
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
