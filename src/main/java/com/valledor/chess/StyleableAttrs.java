/*
 * Holds constant tables of integer attribute ids, one public static final int array per field,
 * with no methods and no instance state, so the arrays themselves are all that other code shares
 * from here. Every non-empty array lists its ids in ascending numeric order, so where an array
 * mixes both kinds, ids beginning 0x0101 come before ids beginning 0x7F04. Any code that refers to
 * an entry by position depends on that order, so inserting or removing an id shifts the index of
 * every id after it. Many fields are zero-length, and several ids recur across arrays.
 */
package com.valledor.chess;

/** Attribute id arrays used to read styled attributes. */
public final class StyleableAttrs {
  /**
   * Zero-length array: a loop over it runs no iterations, and reading any index throws
   * ArrayIndexOutOfBoundsException, so callers must not assume at least one entry.
   */
  public static final int[] emptyAttrSetA = {  };
  public static final int[] emptyAttrSetB = {  };
  /**
   * The single id 0x10100B3 also sits at index 0 of attrSetXX and androidAttrSetH0; each field is
   * a separate array, so changing this value means editing all three.
   */
  public static final int[] androidAttrSetC = { 0x10100B3 };
  /**
   * The same id 0x101013F also appears at index 3 of attrSetj2.
   */
  public static final int[] androidAttrSetD = { 0x101013F };
  public static final int[] emptyAttrSetE = {  };
  /**
   * Six ids in ascending order, from 0x7F040048 at index 0 to 0x7F040486 at index 5.
   */
  public static final int[] attrSetF = { 
    0x7F040048, 0x7F04004F, 0x7F0400DC, 0x7F0401E3, 0x7F040408, 0x7F040486
  };
  public static final int[] attrSetG = { 
    0x7F04018B, 0x7F040219
  };
  public static final int[] emptyAttrSetH = {  };
  public static final int[] attrSetI = { 
    0x7F0400A1, 0x7F04015C, 0x7F04018A, 0x7F040332, 0x7F040370, 0x7F0403FF,
    0x7F040401
  };
  /**
   * Holds the same six values in the same order as androidAttrSetT1, but it is a distinct array,
   * so an edit here does not reach T1.
   */
  public static final int[] androidAttrSetJ = { 
    0x101011C, 0x1010194, 0x1010195, 0x1010196,
    0x101030C, 0x101030D
  };
  public static final int[] androidAttrSetK = { 
    0x10100D0, 0x1010199
  };
  /**
   * Its index 0 value, 0x1010199, is also the last entry of androidAttrSetK and the only entry of
   * androidAttrSetU1.
   */
  public static final int[] androidAttrSetL = { 
    0x1010199, 0x1010449, 0x101044A, 0x101044B
  };
  public static final int[] emptyAttrSetM = {  };
  public static final int[] attrSetN = { 
    0x7F0403F6, 0x7F0403F7, 0x7F0403F9, 0x7F0403FA
  };
  public static final int[] attrSetO = { 
    0x7F04028D, 0x7F04028E
  };
  /**
   * The single 0x0101 id sorts to index 0 because 0x1010119 is less than 0x7F0403EB; the three
   * 0x7F04 ids then occupy indexes 1 to 3.
   */
  public static final int[] attrSetP = { 
    0x1010119, 0x7F0403EB, 0x7F040478, 0x7F040479
  };
  public static final int[] attrSetQ = { 
    0x1010142, 0x7F040471, 0x7F040472, 0x7F040473
  };
  /**
   * Seven ids; 0x1010034 at index 0 also leads attrSetZ0, attrSetg2 and attrSetj2.
   */
  public static final int[] androidAttrSetR = { 
    0x1010034, 0x101016D, 0x101016E, 0x101016F,
    0x1010170, 0x1010392, 0x1010393
  };
  public static final int[] emptyAttrSetS = {  };
  public static final int[] emptyAttrSetT = {  };
  public static final int[] attrSetU = { 
    0x7F0404AA, 0x7F0404AB
  };
  public static final int[] attrSetV = { 
    0x7F040049, 0x7F040053, 0x7F040055, 0x7F0401F3,
    0x7F0402DC, 0x7F040336, 0x7F0404C5
  };
  public static final int[] emptyAttrSetW = {  };
  public static final int[] emptyAttrSetX = {  };
  public static final int[] attrSetY = { 
    0x7F040221
  };
  public static final int[] emptyAttrSetZ = {  };
  public static final int[] attrSetAA = { 
    0x7F04002C
  };
  public static final int[] attrSetBB = { 
    0x7F040380, 0x7F0403C7
  };
  public static final int[] attrSetCC = { 
    0x7F040362, 0x7F040363, 0x7F040364, 0x7F040365
  };
  public static final int[] emptyAttrSetDD = {  };
  /**
   * Ten consecutive ids, so the entry at index i equals 0x7F040095 + i; for example, index 9 is
   * 0x7F040095 + 9 = 0x7F04009E.
   */
  public static final int[] attrSetEE = { 
    0x7F040095, 0x7F040096, 0x7F040097, 0x7F040098,
    0x7F040099, 0x7F04009A, 0x7F04009B, 0x7F04009C,
    0x7F04009D, 0x7F04009E
  };
  public static final int[] emptyAttrSetFF = {  };
  public static final int[] emptyAttrSetGG = {  };
  public static final int[] attrSetHH = { 
    0x7F0400A5, 0x7F0400B8, 0x7F0400B9, 0x7F0400BA,
    0x7F0403BD, 0x7F0403D9, 0x7F0403DA
  };
  public static final int[] attrSetII = { 
    0x7F0400C9, 0x7F0400CA, 0x7F0400CB, 0x7F0400CC,
    0x7F0400CD
  };
  public static final int[] attrSetJJ = { 
    0x7F040215, 0x7F040217, 0x7F040218
  };
  public static final int[] attrSetKK = { 
    0x7F0400D1, 0x7F0400D4
  };
  public static final int[] attrSetLL = { 
    0x7F0400D2, 0x7F0402D4, 0x7F0403BE
  };
  public static final int[] emptyAttrSetMM = {  };
  public static final int[] attrSetNN = { 
    0x7F040247, 0x7F040248
  };
  /**
   * Three 0x0101 ids come first, so the first 0x7F04 id, 0x7F04002D, is at index 3.
   */
  public static final int[] attrSetOO = { 
    0x10101A5, 0x101031F, 0x1010647, 0x7F04002D,
    0x7F04023A
  };
  /**
   * Its index 2 value, 0x7F04008B, is also index 0 of attrSetV0 and attrSetW0.
   */
  public static final int[] attrSetPP = { 
    0x1010107, 0x7F040084, 0x7F04008B, 0x7F04008C
  };
  public static final int[] emptyAttrSetQQ = {  };
  public static final int[] emptyAttrSetR = {  };
  public static final int[] attrSetSS = { 
    0x7F04038D, 0x7F04038E, 0x7F04038F, 0x7F040390
  };
  public static final int[] attrSetTT = { 
    0x7F040113, 0x7F04036A
  };
  public static final int[] emptyAttrSetUU = {  };
  public static final int[] emptyAttrSetVV = {  };
  public static final int[] attrSetWW = { 
    0x7F040239, 0x7F0403FC
  };
  /**
   * Index 0 repeats 0x10100B3 from androidAttrSetC, which pushes the six 0x7F04 ids to indexes 1
   * through 6.
   */
  public static final int[] attrSetXX = { 
    0x10100B3, 0x7F040244, 0x7F040245, 0x7F040246,
    0x7F040277, 0x7F040284, 0x7F040285
  };
  public static final int[] attrSetYY = { 
    0x7F0401EC, 0x7F0403CA, 0x7F0403D0, 0x7F0403D4
  };
  public static final int[] emptyAttrSetZZ = {  };
  public static final int[] attrSeta0 = { 
    0x7F040030, 0x7F040035, 0x7F04016E, 0x7F040177,
    0x7F0403EE
  };
  public static final int[] emptyAttrSetb0 = {  };
  public static final int[] emptyAttrSetc0 = {  };
  public static final int[] attrSetd0 = { 
    0x7F0400DF, 0x7F040172, 0x7F040195, 0x7F0401E9,
    0x7F0403D1, 0x7F0403D7
  };
  /**
   * Index 0 here, 0x7F04005A, is the only entry of attrSetj0, so both arrays must change together
   * if that id changes.
   */
  public static final int[] attrSete0 = { 
    0x7F04005A, 0x7F04005B
  };
  /**
   * Thirteen ids that are not fully contiguous: after 0x7F0401A1 at index 2 the run jumps to
   * 0x7F0401A5 at index 3. From there to 0x7F0401AE at index 12, the entry at index i is
   * 0x7F0401A2 + i.
   */
  public static final int[] attrSetf0 = { 
    0x7F04019F, 0x7F0401A0, 0x7F0401A1, 0x7F0401A5,
    0x7F0401A6, 0x7F0401A7, 0x7F0401A8, 0x7F0401A9,
    0x7F0401AA, 0x7F0401AB, 0x7F0401AC, 0x7F0401AD,
    0x7F0401AE
  };
  public static final int[] emptyAttrSetg0 = {  };
  public static final int[] emptyAttrSeth0 = {  };
  public static final int[] emptyAttrSeti0 = {  };
  public static final int[] attrSetj0 = { 
    0x7F04005A
  };
  public static final int[] attrSetk0 = { 
    0x7F04022F, 0x7F040296
  };
  public static final int[] attrSetl0 = { 
    0x7F0401CA, 0x7F0401CB, 0x7F0401CC, 0x7F0401CD,
    0x7F0401CE, 0x7F0401CF, 0x7F0401D0
  };
  public static final int[] emptyAttrSetm0 = {  };
  public static final int[] attrSetn0 = { 
    0x1010109, 0x1010200, 0x7F0401D6
  };
  /**
   * androidAttrSetp0 below is this array with 0x10100D0 removed, so 0x10100D1 moves from index 2
   * here to index 1 there.
   */
  public static final int[] androidAttrSeto0 = { 
    0x1010003, 0x10100D0, 0x10100D1
  };
  public static final int[] androidAttrSetp0 = { 
    0x1010003, 0x10100D1
  };
  public static final int[] attrSetq0 = { 
    0x7F0401DC, 0x7F04021D
  };
  public static final int[] attrSetr0 = { 
    0x7F0401D8, 0x7F0402AA
  };
  public static final int[] emptyAttrSets0 = {  };
  public static final int[] emptyAttrSett0 = {  };
  public static final int[] androidAttrSetu0 = { 
    0x10101A5, 0x1010514
  };
  public static final int[] emptyAttrSetv0 = {  };
  public static final int[] attrSetw0 = { 
    0x7F04034C, 0x7F04034E, 0x7F04034F, 0x7F040352
  };
  public static final int[] emptyAttrSetx0 = {  };
  public static final int[] emptyAttrSety0 = {  };
  public static final int[] emptyAttrSetz0 = {  };
  public static final int[] emptyAttrSetA0 = {  };
  public static final int[] emptyAttrSetB0 = {  };
  public static final int[] emptyAttrSetC0 = {  };
  public static final int[] emptyAttrSetD0 = {  };
  public static final int[] emptyAttrSetE0 = {  };
  public static final int[] emptyAttrSetF0 = {  };
  public static final int[] emptyAttrSetG0 = {  };
  public static final int[] androidAttrSetH0 = { 
    0x10100B3, 0x10100F4, 0x10100F5, 0x1010181
  };
  public static final int[] attrSetI0 = { 
    0x7F040212, 0x7F040216
  };
  public static final int[] androidAttrSetJ0 = { 
    0x10102AC, 0x10102AD
  };
  public static final int[] attrSetK0 = { 
    0x7F0400C1, 0x7F04020B, 0x7F04020C
  };
  public static final int[] attrSetL0 = { 
    0x7F0401DE, 0x7F0402A7, 0x7F04030F
  };
  /**
   * Seventeen consecutive ids, because 0x7F0402BC − 0x7F0402AC = 16; the entry at index i is
   * 0x7F0402AC + i, so index 16 is 0x7F0402BC.
   */
  public static final int[] attrSetM0 = { 
    0x7F0402AC, 0x7F0402AD, 0x7F0402AE, 0x7F0402AF,
    0x7F0402B0, 0x7F0402B1, 0x7F0402B2, 0x7F0402B3,
    0x7F0402B4, 0x7F0402B5, 0x7F0402B6, 0x7F0402B7,
    0x7F0402B8, 0x7F0402B9, 0x7F0402BA, 0x7F0402BB,
    0x7F0402BC
  };
  public static final int[] attrSetN0 = { 
    0x7F04004A, 0x7F04004B, 0x7F04004C, 0x7F04004D
  };
  /**
   * Continues directly after attrSetM0's last id, with five consecutive ids from 0x7F0402BD to
   * 0x7F0402C1.
   */
  public static final int[] attrSetO0 = { 
    0x7F0402BD, 0x7F0402BE, 0x7F0402BF, 0x7F0402C0,
    0x7F0402C1
  };
  public static final int[] androidAttrSetP0 = { 
    0x1010220
  };
  public static final int[] emptyAttrSetQ0 = {  };
  /**
   * Indexes 1 and 2 (0x7F0403BD, 0x7F0403DA) equal indexes 4 and 6 of attrSetHH, but index 0 here
   * is 0x7F0400A4, whereas HH starts at 0x7F0400A5.
   */
  public static final int[] attrSetR0 = { 
    0x7F0400A4, 0x7F0403BD, 0x7F0403DA
  };
  public static final int[] emptyAttrSetS0 = {  };
  public static final int[] emptyAttrSetT0 = {  };
  public static final int[] emptyAttrSetU0 = {  };
  /**
   * attrSetW0 holds the same two values; 0x7F0404C3 is also the sole entry of attrSetZ1, and each
   * is a separate array object.
   */
  public static final int[] attrSetV0 = { 
    0x7F04008B, 0x7F0404C3
  };
  public static final int[] attrSetW0 = { 
    0x7F04008B, 0x7F0404C3
  };
  public static final int[] attrSetX0 = { 
    0x7F0403C2, 0x7F0403C5
  };
  public static final int[] attrSetY0 = { 
    0x10104B6, 0x101057F, 0x7F040295
  };
  /**
   * Differs from attrSetY0 only at index 0 (0x1010034 against 0x10104B6); indexes 1 and 2 match in
   * both.
   */
  public static final int[] attrSetZ0 = { 
    0x1010034, 0x101057F, 0x7F040295
  };
  public static final int[] attrSeta1 = { 
    0x7F0400D3, 0x7F040238
  };
  public static final int[] attrSetb1 = { 
    0x7F04032E, 0x7F040405, 0x7F04047B
  };
  public static final int[] androidAttrSetc1 = { 
    0x101000E, 0x10100D0, 0x1010194, 0x10101DE,
    0x10101DF, 0x10101E0
  };
  public static final int[] emptyAttrSetd1 = {  };
  public static final int[] emptyAttrSete1 = {  };
  public static final int[] attrSetf1 = { 
    0x7F0402EC, 0x7F0402ED, 0x7F0402EE, 0x7F0402EF,
    0x7F0402F0, 0x7F0402F1
  };
  public static final int[] emptyAttrSetg1 = {  };
  public static final int[] attrSeth1 = { 
    0x7F0402FE, 0x7F0402FF, 0x7F040300, 0x7F040301,
    0x7F040302, 0x7F040303, 0x7F040304, 0x7F040305
  };
  public static final int[] attrSeti1 = { 
    0x7F040343, 0x7F040346
  };
  public static final int[] emptyAttrSetj1 = {  };
  /**
   * Index 4 here, 0x7F040309, is also index 3 of attrSetw1.
   */
  public static final int[] attrSetk1 = { 
    0x7F040038, 0x7F04013B, 0x7F040240, 0x7F0402F2,
    0x7F040309, 0x7F0403D2
  };
  public static final int[] attrSetl1 = { 
    0x7F04014B, 0x7F040241
  };
  public static final int[] attrSetm1 = { 
    0x7F04042D, 0x7F04042E, 0x7F04042F
  };
  public static final int[] emptyAttrSetn1 = {  };
  public static final int[] attrSeto1 = { 
    0x7F0401E2, 0x7F0402E5
  };
  public static final int[] emptyAttrSetp1 = {  };
  public static final int[] attrSetq1 = { 
    0x7F040338, 0x7F040339, 0x7F04033A, 0x7F04033B,
    0x7F04033C, 0x7F04033D, 0x7F04033E, 0x7F04033F,
    0x7F040340, 0x7F040341
  };
  public static final int[] attrSetr1 = { 
    0x7F0400CF, 0x7F04042C
  };
  public static final int[] emptyAttrSets1 = {  };
  public static final int[] attrSett1 = { 
    0x1010176, 0x10102C9, 0x7F040349
  };
  public static final int[] attrSetu1 = { 
    0x7F0403F5
  };
  /**
   * Twenty-seven consecutive ids, since 0x7F04032A − 0x7F040310 = 26; index i is 0x7F040310 + i,
   * so index 26 is 0x7F04032A.
   */
  public static final int[] attrSetv1 = { 
    0x7F040310, 0x7F040311, 0x7F040312, 0x7F040313,
    0x7F040314, 0x7F040315, 0x7F040316, 0x7F040317,
    0x7F040318, 0x7F040319, 0x7F04031A, 0x7F04031B,
    0x7F04031C, 0x7F04031D, 0x7F04031E, 0x7F04031F,
    0x7F040320, 0x7F040321, 0x7F040322, 0x7F040323,
    0x7F040324, 0x7F040325, 0x7F040326, 0x7F040327,
    0x7F040328, 0x7F040329, 0x7F04032A
  };
  public static final int[] attrSetw1 = { 
    0x10100DC, 0x101031F, 0x7F04026B, 0x7F040309,
    0x7F0404CC
  };
  public static final int[] emptyAttrSetx1 = {  };
  public static final int[] attrSety1 = { 
    0x7F04037A
  };
  public static final int[] attrSetz1 = { 
    0x7F0402D4
  };
  public static final int[] attrSetA1 = { 
    0x7F0402E9, 0x7F0404C4
  };
  public static final int[] attrSetB1 = { 
    0x7F040391, 0x7F040392, 0x7F040393
  };
  public static final int[] attrSetC1 = { 
    0x7F04034B, 0x7F040351
  };
  public static final int[] emptyAttrSetD1 = {  };
  public static final int[] attrSetE1 = { 
    0x7F040386, 0x7F040387, 0x7F040388, 0x7F040389,
    0x7F04038A, 0x7F04038B, 0x7F04038C
  };
  /**
   * Index 0 holds the lone 0x0101 id, then twelve consecutive ids follow, so for i ≥ 1 the entry
   * is 0x7F04039C + i − 1; index 12 gives 0x7F0403A7.
   */
  public static final int[] attrSetF1 = { 
    0x101011D, 0x7F04039C, 0x7F04039D, 0x7F04039E,
    0x7F04039F, 0x7F0403A0, 0x7F0403A1, 0x7F0403A2,
    0x7F0403A3, 0x7F0403A4, 0x7F0403A5, 0x7F0403A6,
    0x7F0403A7
  };
  public static final int[] attrSetG1 = { 
    0x7F04021A
  };
  public static final int[] attrSetH1 = { 
    0x7F040061
  };
  public static final int[] emptyAttrSetI1 = {  };
  public static final int[] attrSetJ1 = { 
    0x7F0403AD, 0x7F0403AE, 0x7F0403AF, 0x7F0403B0
  };
  /**
   * Ten ids with 0x7F04012D absent, so index 4 is 0x7F04012C and index 5 is 0x7F04012E; offsets
   * from the first id hold only up to index 4.
   */
  public static final int[] attrSetK1 = { 
    0x7F040128, 0x7F040129, 0x7F04012A, 0x7F04012B,
    0x7F04012C, 0x7F04012E, 0x7F04012F, 0x7F040130,
    0x7F040131, 0x7F040132
  };
  public static final int[] emptyAttrSetL1 = {  };
  public static final int[] attrSetM1 = { 
    0x7F040088, 0x7F0400F5, 0x7F0403B2
  };
  public static final int[] emptyAttrSetN1 = {  };
  public static final int[] attrSetO1 = { 
    0x7F0403DD, 0x7F0403DE, 0x7F0403DF
  };
  public static final int[] emptyAttrSetP1 = {  };
  public static final int[] attrSetQ1 = { 
    0x7F0403E0
  };
  public static final int[] attrSetR1 = { 
    0x10100B2, 0x1010176, 0x101017B, 0x1010262,
    0x7F04036E
  };
  public static final int[] attrSetS1 = { 
    0x10100D0, 0x7F040112
  };
  /**
   * Same contents and order as androidAttrSetJ, kept as its own array.
   */
  public static final int[] androidAttrSetT1 = { 
    0x101011C, 0x1010194, 0x1010195, 0x1010196,
    0x101030C, 0x101030D
  };
  public static final int[] androidAttrSetU1 = { 
    0x1010199
  };
  public static final int[] attrSetV1 = { 
    0x7F04014D
  };
  public static final int[] attrSetW1 = { 
    0x7F040162, 0x7F040163, 0x7F040167, 0x7F04016A
  };
  public static final int[] attrSetX1 = { 
    0x7F04006F, 0x7F0400D0, 0x7F040160, 0x7F040291,
    0x7F04039A, 0x7F0403D6, 0x7F04048F
  };
  public static final int[] emptyAttrSetY1 = {  };
  public static final int[] attrSetZ1 = { 
    0x7F0404C3
  };
  public static final int[] androidAttrSeta2 = { 
    0x1010002, 0x10100F2, 0x101014F
  };
  /**
   * Twenty-six ids from 0x7F040411 with 0x7F040428 absent: indexes 0 to 22 run 0x7F040411 through
   * 0x7F040427, then index 23 is 0x7F040429.
   */
  public static final int[] attrSetb2 = { 
    0x7F040411, 0x7F040412, 0x7F040413, 0x7F040414,
    0x7F040415, 0x7F040416, 0x7F040417, 0x7F040418,
    0x7F040419, 0x7F04041A, 0x7F04041B, 0x7F04041C,
    0x7F04041D, 0x7F04041E, 0x7F04041F, 0x7F040420,
    0x7F040421, 0x7F040422, 0x7F040423, 0x7F040424,
    0x7F040425, 0x7F040426, 0x7F040427, 0x7F040429,
    0x7F04042A, 0x7F04042B
  };
  public static final int[] emptyAttrSetc2 = {  };
  public static final int[] emptyAttrSetd2 = {  };
  public static final int[] attrSete2 = { 
    0x7F040452
  };
  public static final int[] emptyAttrSetf2 = {  };
  public static final int[] attrSetg2 = { 
    0x1010034, 0x7F04017F, 0x7F040180
  };
  public static final int[] attrSeth2 = { 
    0x7F040115, 0x7F040116, 0x7F0403FB, 0x7F040487
  };
  public static final int[] emptyAttrSeti2 = {  };
  /**
   * Six 0x0101 ids fill indexes 0 to 5, then 0x7F040051 sits at index 6; that id is also index 1
   * of attrSetp2.
   */
  public static final int[] attrSetj2 = { 
    0x1010034, 0x10100D5, 0x10100F6, 0x101013F,
    0x1010140, 0x101014F, 0x7F040051
  };
  public static final int[] emptyAttrSetk2 = {  };
  public static final int[] emptyAttrSetl2 = {  };
  public static final int[] attrSetm2 = { 
    0x7F0404B0
  };
  public static final int[] attrSetn2 = { 
    0x7F040112, 0x7F040395, 0x7F040396, 0x7F040397,
    0x7F040398
  };
  public static final int[] attrSeto2 = { 
    0x1010000, 0x10100DA, 0x7F04034D, 0x7F040350,
    0x7F040460
  };
  public static final int[] attrSetp2 = { 
    0x10100D4, 0x7F040051, 0x7F040052
  };
  public static final int[] androidAttrSetq2 = { 
    0x10100C4
  };
  public static final int[] androidAttrSetr2 = { 
    0x10100D0, 0x10100F2, 0x10100F3
  };
  public static final int[] emptyAttrSets2 = {  };
  /**
   * Together with attrSetu2 and attrSetv2, this array covers each id from 0x7F0400FD to 0x7F04010A
   * exactly once across the three; for example, 0x7F0400FE is in attrSetu2 and 0x7F040101 is in
   * attrSetv2.
   */
  public static final int[] attrSett2 = { 
    0x7F0400FD, 0x7F0400FF, 0x7F040100, 0x7F040106,
    0x7F040107, 0x7F040109
  };
  public static final int[] attrSetu2 = { 
    0x7F0400FE, 0x7F040102, 0x7F040103, 0x7F040104,
    0x7F040105, 0x7F04010A
  };
  public static final int[] attrSetv2 = { 
    0x7F040101, 0x7F040108
  };
  public static final int[] attrSetw2 = { 
    0x7F04010D
  };
  /**
   * Skips 0x7F0404AA and 0x7F0404AB, the two ids held by attrSetU, so index 3 here is 0x7F0404AC.
   */
  public static final int[] attrSetx2 = { 
    0x7F0404A7, 0x7F0404A8, 0x7F0404A9, 0x7F0404AC,
    0x7F0404AD, 0x7F0404AE
  };
  public static final int[] attrSety2 = { 
    0x7F0404B1, 0x7F0404B2, 0x7F0404B3
  };
  /**
   * Thirteen consecutive ids, starting right after attrSety2's last id 0x7F0404B3; index i is
   * 0x7F0404B4 + i, so index 12 is 0x7F0404C0.
   */
  public static final int[] attrSetz2 = { 
    0x7F0404B4, 0x7F0404B5, 0x7F0404B6, 0x7F0404B7,
    0x7F0404B8, 0x7F0404B9, 0x7F0404BA, 0x7F0404BB,
    0x7F0404BC, 0x7F0404BD, 0x7F0404BE, 0x7F0404BF,
    0x7F0404C0
  };
}
