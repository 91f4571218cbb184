/*
 * Implements every ObjBuilder callback with an empty body, so a subclass overrides only the
 * callbacks it needs and every other parsed statement is dropped with no effect.
 */
package obj.parser;

public class ObjBuilderAdapter implements ObjBuilder{

	
	public void finish() { } 
	public void addTexCoord(float a, float b){ }
	public void addVertex(float a, float b, float c){ }
	public void setSmoothing(int n) { } 
	public void beginObject(String name){ }
	public void beginGroup(String[] name) { }
	public void addPoint (int[] indices) {}
	public void addNormal (float a, float b, float c){ }
	public void useMaterial(String name){ }
	public void setMapLibs(String[] names){ }
	public void addLine(int[] indices){ }
	public void setMapName(String name){ }
	public void addFace(int[] indices){ }


}
