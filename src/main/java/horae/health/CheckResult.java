/*
 * Plain holder for a user name, a make date, a result type and a result, each kept as a string
 * with a matching getter and setter.
 */
package horae.health;

public class CheckResult {
	private String UserName;
	private String MAKEDATE;
	private String ResultType;
	private String Result;

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		this.UserName = userName;
	}

	public String getMAKEDATE() {
		return MAKEDATE;
	}

	public void setMAKEDATE(String mAKEDATE) {
		this.MAKEDATE = mAKEDATE;
	}

	public String getResultType() {
		return ResultType;
	}

	public void setResultType(String resultType) {
		this.ResultType = resultType;
	}

	public String getResult() {
		return Result;
	}

	public void setResult(String result) {
		this.Result = result;
	}
}
