/*
 * Checks QiQiUtils' conversion between the index-paired arrays arrayPinYin and arrayzhongWen, and
 * the rule text built by getDescribe. Every pair must convert both ways. A name that is missing
 * from the source array for the chosen mode yields an empty string rather than an exception.
 */
package com.zaldavan.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class QiQiUtilsTest {

    @Test
    public void gameNamesConvertBothWays() {
        // This loop relies on the two arrays having the same length and matching entries at each
        // index.
        for (int i = 0; i < QiQiUtils.arrayPinYin.length; i++) {
            assertEquals(QiQiUtils.arrayzhongWen[i],
                    QiQiUtils.getStringWithChangeMode(eChangeMode.PingYinToChinese, QiQiUtils.arrayPinYin[i]));
            assertEquals(QiQiUtils.arrayPinYin[i],
                    QiQiUtils.getStringWithChangeMode(eChangeMode.ChineseToPingYin, QiQiUtils.arrayzhongWen[i]));
        }
        assertEquals("十三水", QiQiUtils.getStringWithChangeMode(eChangeMode.PingYinToChinese, "shiSanShui"));
        assertEquals("douDiZhu", QiQiUtils.getStringWithChangeMode(eChangeMode.ChineseToPingYin, "斗地主"));
    }

    @Test
    public void unknownNamesGiveEmptyText() {
        assertEquals("", QiQiUtils.getStringWithChangeMode(eChangeMode.PingYinToChinese, "paoDeKuai"));
        assertEquals("", QiQiUtils.getStringWithChangeMode(eChangeMode.ChineseToPingYin, "shiSanShui"));
        // A valid Chinese name still gives empty text when it is passed in the pinyin-to-Chinese
        // mode.
        assertEquals("", QiQiUtils.getStringWithChangeMode(eChangeMode.PingYinToChinese, "十三水"));
    }

    @Test
    public void describeNamesEachRule() {
        // Each argument adds one phrase ending in a comma. In these cases a round count of 0 and a
        // third argument of 0 or -1 add nothing, as do a first argument of 5 and a last argument
        // of 3.
        assertEquals("有花牌，3炸，轮流坐庄，10局，", QiQiUtils.getDescribe(0, 10, 3, 0));
        assertEquals("无花牌，随机坐庄，", QiQiUtils.getDescribe(1, 0, 0, 1));
        assertEquals("抢庄模式，20局，", QiQiUtils.getDescribe(2, 20, -1, 2));
        assertEquals("", QiQiUtils.getDescribe(5, 0, 0, 3));
    }
}
