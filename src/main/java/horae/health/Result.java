package horae.health;

/**
 * One explanation of a check result, read from raw/results. The type is the result type that
 * CheckActivity computes, 1 to 9.
 */
public class Result {
	private int type;
	private String title;
	private String subTitle;
	private String content;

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

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
