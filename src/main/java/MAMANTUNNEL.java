import ddf.minim.AudioInput;
import ddf.minim.AudioListener;
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import ddf.minim.analysis.BeatDetect;
import ddf.minim.analysis.FFT;

import java.util.ArrayList;

import processing.core.PApplet;

import saito.objloader.OBJModel;

//END Librairies

public class MAMANTUNNEL extends PApplet {

//Coordonnées du train
float sq1X = 512;
float sq1Y = 384;
float sq1Size = 300;
float sq2X = 512;
float sq2Y = 384;
float sq2Size = 512;
float sq3X = 512;
float sq3Y = 384;
float sq3Size = 768;
float spareA = 384;
float spareB = 384;
float spareC = 768;
float spareD = 450;
float sq4X = 512;
float sq4Y = 384;
float sq4Size = 20;
int phase = 0;
int spareIntA = 512;
int spareIntB = 384;
int windowWidth = 1024;
int windowHeight = 768;
float jitterX;
float sphereZ;

//déclaration des objet
OBJModel model;
Minim minim;
AudioPlayer player;
FFT fft;
FFT fftLin;
FFT fftLog; 
String note;
int midiNote; //numéro de note midi
int colour;
float hertz; 
float midi; 
int noteNumber; 
//audio
AudioInput in;
BeatDetect beatDetect; //détection de rythme
BeatDetect beatDetectFiltered;
BeatListener beatListener;
BeatListener beatListener2;
//valeur du level in Droit Gauche
float volGauche = 0;
float volDroit = 0;
int sampleRate=44100;
/**
 * One slot per hertz, up to half the sample rate (22050).
 */
float[] spectrum = new float[sampleRate/2]; //stockage des valeurs
float maximum;
float frequency; //fréquence prédominent
float avg = 255;
float frequencyLevel = 0;
float minFreq = 0; 
float maxFreq = 15; 
//beatdetect
boolean tempo = false;
boolean range = false;
boolean hat = false;
boolean snare = false;
boolean kick = false;
//END déclaration des objet

//Variables de manipulation de forme
float spareE;
float angle = 0.1308997F;
float zoomStep = 0.5F;
float modelDepth = 200;
//END Variables de manipulation de forme

//elements de manip texte
String[] paroles;
int spareCount = 0;
float delay = 6900; //décalage des paroles
float start; 
boolean changeTexte = false;
ArrayList<char[]> tableauParoles = new ArrayList<char[]>();
//END elements de manip texte

//perlin
float noiseScale = 0.2F; //pour perlin
float noiseVal = 512;
float xoff = 0.0F;
//END perlin

float kickSize, snareSize, hatSize; 
boolean premiere = true;

// Processing 4 takes size() only in settings().
public void settings() {
  size(windowWidth, windowHeight, "processing.opengl.PGraphicsOpenGL");
}

//SETUP
public void setup() 
{
  // The OpenGL renderer is needed for camera(), lights(), spotLight(), sphere() and 3D translate.
  size(windowWidth, windowHeight, "processing.opengl.PGraphicsOpenGL");
  background(0);
  minim = new Minim(this);
  in = minim.getLineIn(Minim.STEREO, 1024, sampleRate);
  player = minim.loadFile("maman.wav", 1024);
  // The player stays paused until the first click.
  player.pause();
  //FFT
  fft = new FFT( in.mix.size(), sampleRate); //fft
  fftLog = new FFT( in.bufferSize(), in.sampleRate());
  // Bands are at least 22 Hz wide, with 3 bands per octave.
  fftLog.logAverages( 22, 3 ); 
  //FFT pour le beatdetect
  beatDetect = new BeatDetect();
  // Passing a buffer size and sample rate puts BeatDetect in frequency-energy mode, which isKick,
  // isSnare, isHat and isRange rely on.
  beatDetectFiltered = new BeatDetect(in.bufferSize(), sampleRate);
  beatDetect.setSensitivity(10);
  beatDetectFiltered.setSensitivity(100);
  hatSize = 64;
  snareSize = 64;
  kickSize = 64;
  beatListener = new BeatListener(beatDetectFiltered, in);
  
  model = new OBJModel(this, "cassini.obj", "relative", TRIANGLES);
  model.scale(15);
}

//DRAW
public void draw() {
  lights();
  findNote(); //FFT lin
  //définitions à chaque frame des valeurs et variables
  frequencyLevel = map(frequency, 0, 1500, 0, 255);
  // The audio thread runs detect on the same detector: both hold its lock.
  synchronized (beatDetectFiltered) {
    beatDetectFiltered.detect(in.mix);
    //situation beat detect
    if ( beatDetectFiltered.isSnare()) {
      spotLight(255, 200, 255, width/2, height/2, 200, 0, 0, 1, angle, 50); 
      snare = true;
      hat = false;
      kick = false;
    }

    if ( beatDetectFiltered.isKick()) {
      spotLight(255, 200, 255, width/2, height/2, 200, 0, 0, -1, angle, 50); 
      hat = false;
      kick = true;
      snare = false;
    }

    // This test runs last, so when several drums fire in the same frame, hat wins, then kick over
    // snare. All the matching spotlights are still added.
    if ( beatDetectFiltered.isHat()) {
      hat = true;
      kick = false;
      snare = false; 
      spotLight(255, 200, 255, width/2, height/2, 200, 0, 0, 1, angle, 50);
    }

    //début last level gauche droit
    volGauche = in.left.level();
    volDroit = in.right.level();
  
    //FFT log avg
    fftLog.forward(in.mix);
    // Each pass overwrites avg, so only the last log band is kept after the loop.
    for ( int i = 0; i < fftLog.avgSize(); i++) { 
      avg = fftLog.getAvg(i)*100;
    }

    //OnsetDetection
    for ( int i=0; i<24; i++) { 
      if (beatDetectFiltered.isOnset(i))tempo=true; else tempo=false;
    }
    //range detection
    if (beatDetectFiltered.isRange(15, 25, 1))range=true; else range=false;
  }

  //Premier affichage, avant le clic
  if (premiere) {
    background(0);
    textSize(48);
    translate(width/2, height/2);
    fill(255, 180, 8);
    text("MAMAN", -150, 0);
    textSize(24);
    text("d'après un poeme sonore réalisé par Nivelor en 1988", -390, 90);
    text("pour une installation intitulée PASTORALE", -390, 130);
    textSize(16);
    text("Nivelor, 1988-2017", 250, 350);
    println(premiere);
  }
  if (!premiere) {
    nettoyer();
    // The train sequence lasts 78234 ms after the click. carre() ends the sketch at 91000 ms after
    // it.
    if (millis() <  78234+start) {
      bouger();
      lignesentrecarres();
    }
    carre();
  }
} //fin de la fonction draw


public void nettoyer(){
  // The background is cleared only on even frames, so each drawing stays visible for an extra
  // frame as a trail.
  if (frameCount % 2 == 0) {
      background(6, 14, 67);
    }
}


/**
 * Sizes grow 2 per frame and wrap after passing 768. A wrap from 0 takes 385 frames. Every wrap of
 * any of the three squares advances phase.
 */
public void bouger() {
  sq1Size+=2;
  sq2Size+=2;
  sq3Size+=2;
  xoff += 0.1F; //perlin decale zone de lecture
  if (hat) {
    // On a hat, the camera sway covers the full width instead of 1/16 of it.
    noiseVal = noise(xoff)*width;
  } else { 
    noiseVal = noise(xoff)*width/16;
  }
  //départ
  if (millis() <  78234+start) { //start est la var globalle
    camera(noiseVal, height/2, (height/4.0F) / tan(PI/6), width/2, height/2.0F, 0, 0, 1, 0); 
    // jitterX is reused in carre() to shake the sphere with the squares.
    jitterX = random(-1, 1); ///effet train de bas régime
    translate(jitterX, 0, 0);
  }
  if (sq1Size>768) {
    sq1Size=0;
    phase++;
  }
  if (sq2Size>768) {
    sq2Size=0;
    phase++;
  }
  if (sq3Size>768) {
    sq3Size=0;
    phase++;
  }
  if (phase>=4 && phase<=5) { 
    sq1X += 0.3F;
    sq2X += 0.5F;
    sq3X += 0.7F;
  }
  if (phase>=6 && phase<=7) { 
    sq1X -= 0.3F;
    sq2X -= 0.5F;
    sq3X -= 0.7F;
  }
  if (phase>=9 && phase<=10) { 
    sq1Y += 0.7F;
    sq2Y += 0.5F;
    sq3Y += 0.3F;
  }
  if (phase>=11 && phase<=12) { 
    sq1Y -= 0.7F;
    sq2Y -= 0.5F;
    sq3Y -= 0.3F;
  }
} //fin de la fonction bouger


public void lignesentrecarres() {
  // Left level 0.01 to 0.4 maps to alpha 0 to 255, unclamped.
  stroke(255, map(volGauche, 0.01F, 0.4F, 0, 255));
  //lignes de liaisons
  strokeWeight(3);
  if ((sq2Size<sq1Size)&(sq2Size<sq3Size) && sq1Size>sq2Size && sq1Size>sq3Size
    || (sq3Size>sq1Size)) {
  }
  //sq2 plus grand que sq1 et sq3
  if ((sq2Size>sq1Size)&(sq2Size>sq3Size)) { 
    line(sq2X-sq2Size/2, sq2Y+sq2Size/2, sq1X-sq1Size/2, sq1Y+sq1Size/2);
    line(sq2X+sq2Size/2, sq2Y+sq2Size/2, sq1X+sq1Size/2, sq1Y+sq1Size/2);
    line(sq2X-sq2Size/2, sq2Y-sq2Size/2, sq1X-sq1Size/2, sq1Y-sq1Size/2);
    line(sq2X+sq2Size/2, sq2Y-sq2Size/2, sq1X+sq1Size/2, sq1Y-sq1Size/2);
  } //sq1 le plus grand, sq2 plus petit que sq1 et sq3
  if ((sq2Size<sq1Size)&(sq2Size<sq3Size) && sq1Size>sq2Size && sq1Size>sq3Size) {
    line(sq3X-sq3Size/2, sq3Y+sq3Size/2, sq1X-sq1Size/2, sq1Y+sq1Size/2);
    line(sq3X+sq3Size/2, sq3Y+sq3Size/2, sq1X+sq1Size/2, sq1Y+sq1Size/2);
    line(sq3X-sq3Size/2, sq3Y-sq3Size/2, sq1X-sq1Size/2, sq1Y-sq1Size/2);
    line(sq3X+sq3Size/2, sq3Y-sq3Size/2, sq1X+sq1Size/2, sq1Y-sq1Size/2);
    //sq3 le plus grand
  } else if (sq3Size>sq1Size && sq3Size>sq2Size) {
    line(sq2X-sq2Size/2, sq2Y+sq2Size/2, sq3X-sq3Size/2, sq3Y+sq3Size/2);
    line(sq2X+sq2Size/2, sq2Y+sq2Size/2, sq3X+sq3Size/2, sq3Y+sq3Size/2);
    line(sq2X-sq2Size/2, sq2Y-sq2Size/2, sq3X-sq3Size/2, sq3Y-sq3Size/2);
    line(sq2X+sq2Size/2, sq2Y-sq2Size/2, sq3X+sq3Size/2, sq3Y-sq3Size/2);
  } //sq2 plus grand que sq1 et sq3
  if ((sq2Size>sq1Size)&(sq2Size>sq3Size)) {
    line(sq3X-sq3Size/2, sq3Y+sq3Size/2, sq1X-sq1Size/2, sq1Y+sq1Size/2);
    line(sq3X+sq3Size/2, sq3Y+sq3Size/2, sq1X+sq1Size/2, sq1Y+sq1Size/2);
    line(sq3X-sq3Size/2, sq3Y-sq3Size/2, sq1X-sq1Size/2, sq1Y-sq1Size/2);
    line(sq3X+sq3Size/2, sq3Y-sq3Size/2, sq1X+sq1Size/2, sq1Y-sq1Size/2);
    //sq1 le plus grand, sq2 plus petit que sq1 et sq3
  } if ((sq2Size<sq1Size)&(sq2Size<sq3Size) && sq1Size>sq2Size && sq1Size>sq3Size) {
    line(sq2X-sq2Size/2, sq2Y+sq2Size/2, sq3X-sq3Size/2, sq3Y+sq3Size/2);
    line(sq2X+sq2Size/2, sq2Y+sq2Size/2, sq3X+sq3Size/2, sq3Y+sq3Size/2);
    line(sq2X-sq2Size/2, sq2Y-sq2Size/2, sq3X-sq3Size/2, sq3Y-sq3Size/2);
    line(sq2X+sq2Size/2, sq2Y-sq2Size/2, sq3X+sq3Size/2, sq3Y-sq3Size/2);
  } else if (sq3Size>sq1Size && sq3Size>sq2Size) {
    //sq3 le plus grand
    line(sq2X-sq2Size/2, sq2Y+sq2Size/2, sq1X-sq1Size/2, sq1Y+sq1Size/2);
    line(sq2X+sq2Size/2, sq2Y+sq2Size/2, sq1X+sq1Size/2, sq1Y+sq1Size/2);
    line(sq2X-sq2Size/2, sq2Y-sq2Size/2, sq1X-sq1Size/2, sq1Y-sq1Size/2);
    line(sq2X+sq2Size/2, sq2Y-sq2Size/2, sq1X+sq1Size/2, sq1Y-sq1Size/2);
  }
    if ((sq2Size<sq1Size)&(sq2Size<sq3Size)) {
    line(sq2X-sq2Size/2, sq2Y+sq2Size/2, sq4X-sq4Size/2, sq4Y+sq4Size/2);
    line(sq2X+sq2Size/2, sq2Y+sq2Size/2, sq4X+sq4Size/2, sq4Y+sq4Size/2);
    line(sq2X-sq2Size/2, sq2Y-sq2Size/2, sq4X-sq4Size/2, sq4Y-sq4Size/2);
    line(sq2X+sq2Size/2, sq2Y-sq2Size/2, sq4X+sq4Size/2, sq4Y-sq4Size/2);

   } //sq3 le plus petit
  if ((sq3Size<sq2Size)&(sq3Size<sq1Size)) {
    line(sq4X-sq4Size/2, sq4Y+sq4Size/2, sq3X-sq3Size/2, sq3Y+sq3Size/2);
    line(sq4X+sq4Size/2, sq4Y+sq4Size/2, sq3X+sq3Size/2, sq3Y+sq3Size/2);
    line(sq4X-sq4Size/2, sq4Y-sq4Size/2, sq3X-sq3Size/2, sq3Y-sq3Size/2);
    line(sq4X+sq4Size/2, sq4Y-sq4Size/2, sq3X+sq3Size/2, sq3Y-sq3Size/2);
    //sq1 le plus petit
  } else if (sq1Size<sq3Size && sq1Size<sq2Size) {
    line(sq4X-sq4Size/2, sq4Y+sq4Size/2, sq1X-sq1Size/2, sq1Y+sq1Size/2);
    line(sq4X+sq4Size/2, sq4Y+sq4Size/2, sq1X+sq1Size/2, sq1Y+sq1Size/2);
    line(sq4X-sq4Size/2, sq4Y-sq4Size/2, sq1X-sq1Size/2, sq1Y-sq1Size/2);
    line(sq4X+sq4Size/2, sq4Y-sq4Size/2, sq1X+sq1Size/2, sq1Y-sq1Size/2);
  }
} //fin de fonction lignesentrecarres


public void carre() {
  //trains
  if (millis() < 78234+start) {
    //dessine les trains
    line(sq1X-sq1Size/2, sq1Y-sq1Size/2, sq1X+sq1Size/2, sq1Y-sq1Size/2);
    line(sq1X+sq1Size/2, sq1Y-sq1Size/2, sq1X+sq1Size/2, sq1Y+sq1Size/2);
    line(sq1X-sq1Size/2, sq1Y-sq1Size/2, sq1X-sq1Size/2, sq1Y+sq1Size/2);
    line(sq2X-sq2Size/2, sq2Y-sq2Size/2, sq2X+sq2Size/2, sq2Y-sq2Size/2);
    line(sq2X+sq2Size/2, sq2Y-sq2Size/2, sq2X+sq2Size/2, sq2Y+sq2Size/2);
    line(sq2X-sq2Size/2, sq2Y-sq2Size/2, sq2X-sq2Size/2, sq2Y+sq2Size/2);
    line(sq3X-sq3Size/2, sq3Y-sq3Size/2, sq3X+sq3Size/2, sq3Y-sq3Size/2);
    line(sq3X+sq3Size/2, sq3Y-sq3Size/2, sq3X+sq3Size/2, sq3Y+sq3Size/2);
    line(sq3X-sq3Size/2, sq3Y-sq3Size/2, sq3X-sq3Size/2, sq3Y+sq3Size/2);
    //petit carré suiveur
    stroke(255);
    line(sq4X-sq4Size/2, sq4Y-sq4Size/2, sq4X+sq4Size/2, sq4Y-sq4Size/2);
    line(sq4X+sq4Size/2, sq4Y-sq4Size/2, sq4X+sq4Size/2, sq4Y+sq4Size/2);
    line(sq4X-sq4Size/2, sq4Y-sq4Size/2, sq4X-sq4Size/2, sq4Y+sq4Size/2);
    //remplissage
    fill(20, 100);
    rect(sq4X-sq4Size/2, sq4Y-sq4Size/2, 20, 20);
  }

  //pour faire tout l'effet 3D
  pushMatrix();
  fill(252, 229, 8, frequencyLevel);
  // Like the other timing tests, offset by start. sphereZ falls by 1 per frame until it would
  // reach -25, about 825 frames.
  if (800-zoomStep>-25 && millis() <  78234+start) sphereZ=800-zoomStep;
  float shake = random(-noiseVal, noiseVal)/8;
  noStroke();
  //bouées
  if (millis() <  78234+start) {
    translate(sq4X-sq4Size/4+jitterX+shake, sq4Y-sq4Size/10, sphereZ);
    sphere(6);
  } else {
    pushMatrix();
    // modelDepth rises by 1 per frame after the train sequence, pushing the model back along z.
    translate(400, 400, 400-modelDepth);
    rotateZ(angle);
    model.draw();
    popMatrix();
  }
  popMatrix();

  zoomStep+=1;

  //zoom
  if (millis() >  78234+start) {
    modelDepth+=1;
    //fin
    if (millis() >  91000+start)exit();
  }
} //fin de la fonction carre

public void findNote() {
  fft.forward(in.mix);
  // Queries the FFT at every whole hertz from 0 to 22049, so index i of spectrum is the frequency
  // in Hz.
  for (int i = 0; i < sampleRate/2; i++) { 
    spectrum[i]=fft.getFreq(i); //réalimentation spectrum[i] array
  }//end for  
  maximum = max(spectrum); //valeur plus haute
  for (int i = 0; i < spectrum.length; i++) { //trouve l'équivalent en fréquence
    // The loop keeps overwriting, so when several bins tie, the highest index wins. On silence,
    // with all bins equal, frequency ends at 22049.
    if ( spectrum[i] == maximum) {
      frequency = i;
    }//end if
  }//end for
  // log(x)/log(2) is the base-2 log: 12 notes an octave. Worked example: a frequency of 440 gives
  // log(1) = 0, so midi = 69.
  midi = 69 + 12*log(frequency/440)/log(2);
  midiNote = parseInt(midi);
} //fin de la fonction fft frequency trouver note

// Fonction pour mes textes de départ et arrivé
public void departarrivee() {
  if (phase >0 && phase <1) {
    textFont(loadFont("Stencil-48.vlw"), 64);
    text(" Départ", 250, 270);
  }
  if (phase >=20 ) {
    textFont(loadFont("Stencil-48.vlw"), 64);
    text("Arrivée", 270, 270);
    sq1Size = sq1Size;
    sq2Size = sq2Size;
    sq3Size = sq3Size;
  }
}

//voies micro
class BeatListener implements AudioListener
{
  private BeatDetect beatDetect;
  AudioInput in;
  
  BeatListener(BeatDetect beatDetect, AudioInput in)
  {
    this.in = in;
    // Registering here makes the audio thread also call detect on beatDetectFiltered, on top of
    // the call in draw().
    this.in.addListener(this);
    this.beatDetect = beatDetect;
  }
  
  public void samples(float[] samples) 
  {
    synchronized (beatDetect) { beatDetect.detect(in.mix); }
  }
  
  public void samples(float[] samplesLeft, float[] samplesRight) 
  {
    synchronized (beatDetect) { beatDetect.detect(in.mix); }
  }  
}

public void recommencer() {
  loop();
  phase = 1;
  sq1Size+=3;
  sq2Size+=3;
  sq3Size+=3;
}

//démarrage au clic
public void mouseReleased() {if (!premiere) return; premiere=false; 
  // start anchors every later timing test, so it must be set on the first click only.
  player.play();
  start = millis();  
}

//propres au son
@Override
public void stop() {
  // The player and input are closed before minim.stop(), then the applet stops.
  player.close();
  in.close();
  minim.stop();
  super.stop();
}

// Processing 4 calls dispose(), not stop(), on exit and on window close.
@Override
public void dispose() {
  stop();
  super.dispose();
}

static public void main(String[] passedArgs) {
    // --present runs the sketch full screen over the given background colour.
    String[] appletArgs = new String[] { "--present", "--window-color=#666666", "--stop-color=#cccccc", "MAMANTUNNEL" };
    PApplet.main(appletArgs);
  }
}
//END CODE
