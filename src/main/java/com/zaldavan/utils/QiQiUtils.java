/*
 * Translates game names between parallel pinyin and Chinese arrays and assembles a text summary of
 * room rules from integer option codes.
 */
package com.zaldavan.utils;

public class QiQiUtils {

	/**
	 * Parallel to arrayzhongWen: an index names the same game in both, so both arrays must keep
	 * the same order and length.
	 */
	public static String[] arrayPinYin = {"shiSanShui","siRenNiuNiu","hongZhongMaJiang","zhuanZhuanMaJiang", "douDiZhu" };
	public static String[] arrayzhongWen = new String[]{"十三水","四人牛牛","红中麻将","转转麻将","斗地主" };
	
	/**
	 * Linear search in the chosen direction; an unknown name or a null mode returns "".
	 */
	public static String getStringWithChangeMode(eChangeMode mode, String name) {
		if (mode == eChangeMode.PingYinToChinese) {
			for (int i = 0; i < arrayPinYin.length; i++) {
				if (name.equals(arrayPinYin[i]))
					return arrayzhongWen[i];
			}
		} else if (mode == eChangeMode.ChineseToPingYin) {
			for (int i = 0; i < arrayzhongWen.length; i++) {
				if (name.equals(arrayzhongWen[i]))
					return arrayPinYin[i];
			}
		}
			
		return "";
	} 
	
	/**
	 * Example: (0, 8, 3, 1) gives "有花牌，3炸，随机坐庄，8局，". Codes outside the checked values add nothing,
	 * and every added part ends with "，".
	 */
	public static String getDescribe(int isHaveHuaSi, int round, int bombLimit, int rotationSeat) {
		String DescribeStr = "";
		if(isHaveHuaSi == 0) DescribeStr += "有花牌，";
		else if( isHaveHuaSi == 1) DescribeStr += "无花牌，";
		
		if(bombLimit > 0){
			DescribeStr += bombLimit+"炸，";
		}
		
		if(rotationSeat == 0) DescribeStr += "轮流坐庄，";
		else if( rotationSeat == 1) DescribeStr += "随机坐庄，";
		else if( rotationSeat == 2) DescribeStr += "抢庄模式，";

		if(round > 0){
			DescribeStr += round+"局，";
		}
		return DescribeStr;
	}

}
