class Grid {
    byte zoneByte;
    byte unitByte;
    byte shadeByte;

    int lifeInt;
    int timeInt;

    boolean visibleFlag = true;

    short velocityShort;
    short leftShort;
    short xPos;
    short yPos;

    int depthInt;
    int countInt;
    int goalInt;
    int seedInt;

    short rateShort;
    short tickShort;
    short weightShort;
    short rangeShort;
    short keyShort;
    short rndShort;
    short phaseShort;
    short topShort;
    short rightShort;
    short bottomShort;

    byte indexByte;

    short widthShort;
    short heightShort;
    short minShort;
    short maxShort;

    byte colorByte;

    Grid parentGrid;
    boolean keepFlag;
    int energyInt;
    short[] dataArray;
    boolean gateFlag;

    byte phaseByte;

    short stepShort;
    short scoreShort;

    boolean jumpFlag;
    boolean hitFlag;
    boolean force1Flag;

    short levelShort;
    short limitShort;

    boolean force2Flag;

    Grid nextGrid;
    // fixed-size table of child nodes
    Grid[] childGrids = new Grid[18];
    int queueInt;

    short targetXShort;
    short targetYShort;

    boolean busyFlag;

    short delayShort;
    short frameShort;

    boolean usedFlag;
    boolean joinedFlag;

    short countShort;
    short offsetShort;
    short valueShort;

    int areaInt;
    int baseInt;
    int heightInt;

    byte lifeByte;

    boolean iiFlag;
    boolean noFlag;
    boolean ziFlag;

    short attackShort;
    short biShort;
    short boxWidth;
    short ciShort;
    short diShort;
    short extraShort;
    short jumpShort;
    short middleShort;
    short musicShort;
    short noteShort;
    short quotaShort;
    short speedShort;
    short timerShort;
    short wrapShort;
    short xOffsetShort;
    short yOffsetShort;
    short zoomShort;
}
