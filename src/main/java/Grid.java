/**
 * Holds one game object's state as package-private fields with no behaviour of its own: position
 * and fine coordinates, motion, timers, bounds, flags, and links to an owner, a shadow and child
 * objects. Callers read and write the fields directly, so any consistency between related fields
 * is kept by the code using them.
 */
class Grid {
    byte depth;
    byte state;
    byte shadeByte;

    int lifeInt;
    int timeInt;

    /**
     * The only field that starts true; every other scalar starts at zero or false, and every
     * reference starts at null.
     */
    boolean free = true;

    short runFrames;
    short distanceLeft;
    short xPos;
    short yPos;

    int kind;
    int points;
    int fineDx;
    int seedInt;

    short activeFrames;
    short restFrames;
    short weightShort;
    short rangeShort;
    short keyShort;
    short rndShort;
    short frameX;
    short topShort;
    short rightShort;
    short bottomShort;

    byte planeType;

    short health;
    short heightShort;
    short minShort;
    short maxShort;

    byte depthSlot;

    Grid shadow;
    boolean releaseOffscreen;
    int fineY;
    short[] scriptRow;
    boolean dropsOnDeath;

    byte phaseByte;

    short stepShort;
    short scoreShort;

    boolean jumpFlag;
    boolean hittable;
    boolean force1Flag;

    short dx;
    short limitShort;

    boolean force2Flag;

    Grid owner;
    // fixed-size table of child nodes
    Grid[] childGrids = new Grid[18];
    int childCount;

    short targetXShort;
    short targetYShort;

    boolean diesOnContact;

    short delayShort;
    short frameShort;

    boolean looping;
    boolean homing;

    short countShort;
    short image;
    short valueShort;

    int fineX;
    int procId;
    int fineDy;

    byte graceFrames;

    boolean turnAtEnd;
    boolean noFlag;
    boolean singleRun;

    short frameDelay;
    short fireTimer;
    short width;
    short fireDelay;
    short debugValue;
    short extraShort;
    short halfWidth;
    short targetDx;
    short dy;
    short noteShort;
    short frameY;
    short halfHeight;
    short height;
    short turnStep;
    short xOffsetShort;
    short yOffsetShort;
    short zoomShort;
}
