package JalvaNix;

public interface ParameterBinder {
	void clearParameters();
	void setString(int index, String text);
	void setNull(int index);
	int getParameterCount();
}
