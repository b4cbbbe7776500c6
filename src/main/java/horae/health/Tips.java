package horae.health;

/**
 * One tip of the tips server. The type is 0 to 6 and picks the type icon and name; hasImage is 0
 * when the tip has no picture.
 */
public class Tips {
	private String no;
	private int type;
	private String title;
	private String comment;
	private String makeDT;
	private String keyWords;
	private int hasImage;

	public String getNo() {
		return no;
	}

	public void setNo(String no) {
		this.no = no;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getMakeDT() {
		return makeDT;
	}

	public void setMakeDT(String makeDT) {
		this.makeDT = makeDT;
	}

	public String getKeyWords() {
		return keyWords;
	}

	public void setKeyWords(String keyWords) {
		this.keyWords = keyWords;
	}

	public int getHasImage() {
		return hasImage;
	}

	public void setHasImage(int hasImage) {
		this.hasImage = hasImage;
	}
}
