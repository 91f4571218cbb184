/*
 * Callback contract for parsed OBJ text: ObjParser calls one method per recognised line, in file
 * order, then calls finish once after the stream has been read without error.
 */
package obj.parser;

public interface ObjBuilder {
	void finish();
	
	public void addTexCoord (float a, float b);
	public void addVertex (float a, float b, float c);
	public void setSmoothing (int n);
	
	void beginObject(String name);
	void beginGroup(String[] name);
	
	void addPoint(int[] indices);
	void addNormal (float a, float b, float c);
	void useMaterial (String name);
	
	void setMapLibs (String[] names);
	void addLine (int[] indices);
	void setMapName (String name); 
	
	void addFace(int[] indices);
	
}
