// Stand-in for saito's OBJ loader (saito.objloader), which no registry serves: only the members
// that MAMANTUNNEL calls, handing the OBJ work on to Processing's own loadShape and shape.
package saito.objloader;

import processing.core.PApplet;
import processing.core.PShape;

public class OBJModel {
  private final PApplet parent;
  private final PShape shape;

  public OBJModel(PApplet parent, String filename, String pathType, int drawMode) {
    this.parent = parent;
    this.shape = parent.loadShape(filename);
  }

  public void scale(float factor) {
    shape.scale(factor);
  }

  public void draw() {
    parent.shape(shape);
  }
}
