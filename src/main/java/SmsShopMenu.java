/*
 * Runs an in-game shop that sells items and unlocks through paid text messages, shown as a modal
 * overlay driven by the canvas frame loop. Each public show or open method sets a stage (what is
 * being bought) and a menu state (which screen is shown) in static fields, marks the overlay
 * active and asks the canvas to show it. update then builds the dialog text, reads keys and drives
 * sending, and paint draws the soft-key labels for the same menu state. A purchase goes from a
 * confirm screen to prepareSmsData, which picks the number, command text and price; the message
 * goes out a few frames later, and once sentSmsCounts for the stage reaches requiredSmsCounts the
 * reward is granted and the count reset. loadSmsConfig must run before any purchase, since it
 * reads the resource that sets price, channel code and soft-key layout and derives the required
 * counts.
 */
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.MIDletBridge;

/**
 * 游戏内部购买系统
 * 
 */
public final class SmsShopMenu {


	/**************************菜单界面状态 Begin**************************/
	/** 发送状态 [-3:失败][-2:成功][-1:等待] */
	private static int sendStatus;
	/** 要显示的状态 */
	private static int menuState;
	/** 之前的状态 */
	private static int previousMenuState;
	/**************************菜单界面状态 End**************************/

	
	/**************************短信内容配置 Begin**************************/
	/** 购买装备的目标单位 */
	private static Unit target;
	/** 客服电话 */
	private static String serviceHotline;
	/** 提供商 */
	private static String providerName;
	/** 服务名称 */
	private static String serviceName;
	/** 发送指令内容 */
	private static String smsCommandText;
	/** 显示用文字 */
	private static String dialogText;
	/** 装备ID */
	private static int itemId;
	/** 凹槽内宝石ID [-1:空] */
	private static int selectedItemId;
	/** 提示框参数1 */
	private static int savedArg1;
	/** 提示框参数2 */
	private static int savedArg2;

	/** 免费一次的信息 */
	private static String smsFreeNo;

	/** SMS号码 */
	private static String smsNo;
	/** SMS单价 */
	private static int smsPrice;
	/**************************短信内容配置 End**************************/
	/** 菜单用图片ID */
	private static int[] keyLabelIds = {30, 38, 32, 16, 33, 34, 35, 36, 37};

	/** 基本短信数量 [打折前] */
	private static byte[] baseSmsCounts = {
			2, 2, 2, 2, 2, 2, 2, 2, 2, 4,
			2, 2, 2, 2, 4, 2, 2, 2, 4, 2,
			2, 2, 2, 2, 2
	};

	/** 需要短信数量 */
	private static byte[] requiredSmsCounts = {
			1, 1, 1, 1, 1, 1, 1, 1, 1, 2,
			1, 1, 1, 1, 2, 1, 1, 1, 2, 1,
			1, 1, 1, 1, 1
	};
	/** 成功发送短信数量 */
	public static byte[] sentSmsCounts = {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0
	};
	/** 短信选项 */
	private static String []menuOptionNames = {
			"2万银两",
			"至尊套装",
			"1千战魂",
			"双倍经验",
			"超级强化石大礼包"};
	/**************************外部引用及控制 Begin**************************/
	/** 
	 * 当前显示菜单 
	 * 	19: 背包空间不足(需2格)
	 * 	20: 背包空间不足(需3格)
	 * 	21: 已开启
	 * 	22: 已达到等级上限
	 */
	private static int stage = 0;
	/** 发送等待计时 */
	private static int pollTicks = 0;
	/** 是否激活交易界面 */
	public static boolean active = false;
	/** 菜单状态重绘 */
	private static boolean needsRedraw = true;
	/** 确认后取消打开的菜单 */
	private static boolean confirmPending = false;

	private static byte smsCount = 0;
	private static int retryCount = 0;
	private static short sendStep = 0;
	/** 点播成功标记 */
	private static int sendSucceeded = 0;
	/**************************外部引用及控制 End**************************/
	/**************************注册SMS控制 Begin**************************/
	public static boolean unusedFlag = false;
	/** 是否显示两张Logo */
	private static boolean showTwoLogos = false;
	/** 第一张Logo的背景色 */
	private static int firstLogoColor = 0xFFFFFF;
	/** 免费一次标记 */
	private static boolean freeSmsAvailable = false;
	/** SMS代码 */
	private static String channelCode = "00";

	/** 打开开启所有关卡的确认 */
	public static void showSmsConfirm(int purchaseType, int returnMode) {
		// Both arguments are kept for later: savedArg1 goes to GameCanvas.resumeDialog when the
		// state-8 result screen is dismissed after unlocking, and savedArg2 when the player backs
		// out through finishAndReturn.
		savedArg1 = purchaseType;
		savedArg2 = returnMode;
		needsRedraw = true;
		active = true;
		// Stage 9 selects the unlock-all-levels text, message code and reward.
		stage = 9;
		// State 3 is the directly opened confirm screen; backing out of it runs a stage-specific
		// exit rather than returning to the shop list.
		setState(3);
		GameCanvas.showOverlay();
	}

	/**
	 * 发送点播短信
	 * @param num1 短信内容
	 * @return false:未发送  ture:已发送
	 */
	private static synchronized boolean sendSms(String num1) {
		String num2 = "sms://" + smsNo;
		MessageConnection msgMsg = null;
		try {
			msgMsg = (MessageConnection) Connector.open(num2);
			TextMessage tm = (TextMessage) msgMsg.newMessage("text");
			tm.setAddress(num2);
			tm.setPayloadText(num1);
			msgMsg.send(tm);
			// Set only after send returns without an exception; any failure is swallowed, so the
			// result is whatever the caller left in sendSucceeded, which update resets to 0 just
			// before calling.
			sendSucceeded = 1;
		} catch (Exception ex2) {
		} finally {
			// Closing in finally runs whether or not the send worked; a failing close is ignored.
			if (msgMsg != null) {
				try {
					msgMsg.close();
				} catch (Exception e) {
				}
			}
		}
		return sendSucceeded == 1;
	}

	/** 激活副将 [3:吕布][其他:诸葛亮] */
	public static void showActivateGeneral(int type) {
		needsRedraw = true;
		active = true;
		// Type 3 gets stage 5 and every other value stage 16; both stages grant the same reward,
		// turning the selected deputy's first slot state from 2 to 1.
		if (type == 3) {
			stage = 5;
		} else {
			stage = 16;
		}
		setState(3);
		GameCanvas.showOverlay();
	}
	/**************************注册SMS控制 End**************************/
	/**************************菜单界面设定 Begin**************************/
	/** 实现确认菜单开启 */
	public static void onOptionSelected(int stage) {
		needsRedraw = true;
		// The parameter shadows the field, so the class-qualified name is needed to set the shared
		// stage.
		SmsShopMenu.stage = stage;
		// State 2 is the confirm screen reached from the shop list; the checks below replace it
		// with notice state 5 when the purchase cannot apply.
		setState(2);
		switch (SmsShopMenu.stage) {
		case 1:
			// Stage 1 adds two items, so at least two free slots are needed; otherwise stage 19
			// shows the need-two-slots notice.
			if (GameCanvas.player.compactSlots() < 2) {
				SmsShopMenu.stage = 19;
				setState(5); // 状态切换
			}
			break;
		case 3:
			// Stage 3 sets both doubleMoney and doubleExp to 2, so it is refused if either is
			// already above 1.
			if (GameCanvas.doubleMoney > 1 || GameCanvas.doubleExp > 1) {
				SmsShopMenu.stage = 21;
				setState(5); // 状态切换
			}
			break;
		case 4:
			if (GameCanvas.player.compactSlots() < 3) {
				SmsShopMenu.stage = 20;
				setState(5); // 状态切换
			}
			break;
		case 6:
			// Stage 6 raises player.speed by 5 up to 99, so nothing is sold once it is at 99.
			if (GameCanvas.player.speed >= 99) {
				SmsShopMenu.stage = 22;
				setState(5); // 状态切换
			}
			break;
		case 103:
			if(GameCanvas.doubleExp > 1){
				SmsShopMenu.stage = 21;
				setState(5); // 状态切换
			}
			break;
		case 104:
			if(GameCanvas.doubleMoney > 1){
				SmsShopMenu.stage = 21;
				setState(5); // 状态切换
			}
			break;
		}
	}

	/**
	 * 设置界面显示状态
	 */
	private static void setState(int newState) {
		// State 4 is the sending screen; not recording it keeps previousMenuState on the confirm
		// screen, so after message 1 of 2 (state 3, then 4) setState(previousMenuState) goes back
		// to state 3 for the next message.
		if (menuState != 4) {
			previousMenuState = menuState;
		}
		menuState = newState;
		GameCanvas.requestRedraw();
	}

	/**************************菜单界面设定 End**************************/
	/**
	 * 打开装备购买界面
	 * @param target 目标单位
	 * @param mode 模式 0~5
	 */
	public static void open(Unit target, int mode) {
		// Modes 0 to 5 map to stages 10 to 15; any other mode leaves stage as it was.
		if (mode == 0) {
			stage = 10;
		} else if (mode == 1) {
			stage = 11;
		} else if (mode == 2) {
			stage = 12;
		} else if (mode == 3) {
			stage = 13;
		} else if (mode == 4) {
			stage = 14;
		} else if (mode == 5) {
			stage = 15;
		}
		// Kept so the equipment reward can disable this unit and clear its gem slot after payment.
		SmsShopMenu.target = target;
		needsRedraw = true;
		active = true;
		// With confirmPending set, a back press closes through cancelDialog instead of falling
		// back to the shop list.
		confirmPending = true;
		setState(3); // 狀態切換
		GameCanvas.showOverlay();
	}

	/************************商店面板处理 Begin************************/
	/** 在刷新界面中计算 */
	public final void update() {
		/** 显示对应界面 */
		switch (menuState) {
		// State 1 is the shop list; stage doubles as the highlighted row.
		case 1:
			if (needsRedraw) {
				needsRedraw = false;
				DialogBox
						.showList("<道具商店>",
								menuOptionNames, stage, 0);
			}
			break;
		case 2:
		case 5:
			if (needsRedraw) {
				needsRedraw = false;
				// Building the text also sets itemId for the equipment stages, which the reward
				// code in this method reads later.
				DialogBox.showBusy(buildDialogText(), 220, 282, 0, true);
			}
			break;
		case 3:
			if (needsRedraw) {
				needsRedraw = false;
				DialogBox.showBusy(buildDialogText(), 220, 282, 0, true);
			}
			break;
		case 4:
		case 8:
			// States 4 and 8 share this text, chosen by sendStatus: waiting, success, or failure.
			if (needsRedraw) {//点后是否要重新打印
				needsRedraw = false;
				dialogText = "";
				switch (sendStatus) {
				case -1:
					dialogText += "`c9de32e"
							+ "`sH发送中..." + "`d";
					dialogText += "\n";
					dialogText += "\n" + "`sH请稍候!" + "`d";
					dialogText += "\n";
					break;
				case -2:
					dialogText += "`c9de32e"
							+ "`sH操作成功" + "`d";
					dialogText += "\n";
					dialogText += "\n`cff0000" + "`sH请注意存档!" + "`d";
					dialogText += "\n";
					break;
				case -3:
					dialogText += "`c9de32e"
							+ "`sH操作失败" + "`d";
					dialogText += "\n";
					break;
				}
				DialogBox.showBusy(dialogText, 220, 282, 0, true);
			}
			break;
		case 9:
			if (needsRedraw) {
				needsRedraw = false;
				// Shows the next message number over the total, e.g. with 1 of 2 already sent it
				// reads 2/2.
				byte maxCount = requiredSmsCounts[stage];
				byte currentSent = (byte) (1 + sentSmsCounts[stage]);
				dialogText = "";
				dialogText += "`c9de32e"
						+ "`sH操作成功" + "`d";
				dialogText += "\n";
				dialogText += "\n`cff0000" + "`sH继续发送第" + currentSent
						+ "/" + maxCount + "条?";
				DialogBox.showBusy(dialogText, 220, 282, 0, true);
			}
			break;
		}

		/** 计时器进行轮询，进行等待操作 */
		if (sendStatus == -1) {
			// pollTicks counts updates since startSending; the send runs on the third one (ticks
			// 0, 1, then 2 > 1), so the waiting text has been drawn at least once first.
			if (pollTicks > 1) {
				String notStringTemp = smsCommandText;
				needsRedraw = true;
				// Reset first because sendSms reports success from this field and only ever sets
				// it to 1.
				sendSucceeded = 0; // 设置成为提交到系统
				if (sendSms(notStringTemp)) {
					incrementSentCount();
					sendStatus = -2;
					// Status -2 lets the state-4 branch below, in this same update call, check the
					// counts and grant the reward.
					onSmsSent();
				} else {
					sendStatus = -3;
				}
			}
			pollTicks++;
		}

		switch (menuState) {
		case 2:
			// Key code 131072 confirms and starts sending; 262144 goes back.
			if (GameCanvas.isKeyPressed(131072)) {
				startSending();
			} else {
				// 是否取消，返回商店主面板
				if (GameCanvas.isKeyPressed(262144)) {
					needsRedraw = true;
					setState(1); // 状态切换
				}
			}
			break;
		case 3:
		case 9:
			if (GameCanvas.isKeyPressed(131072)) {
				startSending();
			} else {
				if (GameCanvas.isKeyPressed(262144)) {
					// Backing out depends on the stage: 9 returns to the scene with savedArg2, 8
					// requests a revive, 2 closes through finishPurchase, 23, confirmPending and
					// equipment stages close through cancelDialog, and the rest return to the shop
					// list.
					if(stage == 9){
						finishAndReturn();
					}else if(stage == 8){
						finishRevive();
					}else if(stage == 23){
						cancelDialog();
					}else if(stage == 2){
						finishPurchase();
					}else if(confirmPending){
						cancelDialog();
					}else if(isEquipStage(stage)){
						cancelDialog();
					}else{
						needsRedraw = true;
						setState(1); // 状态切换
					}
				}
			}
			break;
		case 4:
			// After a failure the same keys retry or leave with the same back rules as the confirm
			// screen; the break keeps the grant code below from running.
			if (sendStatus == -3) {
				// 发送失败
				if (GameCanvas.isKeyPressed(131072)) {
					startSending();
				} else if (GameCanvas.isKeyPressed(262144)) {
					if(stage == 9){
						finishAndReturn();
					}else if(stage == 8){
						finishRevive();
					}else if(stage == 23){
						cancelDialog();
					}else if(stage == 2){
						finishPurchase();
					}else if(confirmPending){
						cancelDialog();
					}else if(isEquipStage(stage)){
						cancelDialog();
					}else{
						needsRedraw = true;
						setState(1); // 状态切换
					}
				}
				break;
			}
			// Reached with -2 right after a successful send in this same update; both paths leave
			// state 4, so this runs once per message.
			if (sendStatus != -1) {
				if (sentSmsCounts[stage] < requiredSmsCounts[stage]) {
					// 还需继续发送
					needsRedraw = true;
					setState(previousMenuState);
				} else {
					// Cleared before granting so a later purchase of the same stage starts
					// counting from zero.
					sentSmsCounts[stage] = 0;
					needsRedraw = true;
					setState(8);
					// 发放购买的物品
					switch (stage) {
					case 0:
						GameCanvas.player.gainGold(20000);
						break;
					case 1:
						GameCanvas.player.addItemToSlot(2, 9, 1);
						GameCanvas.player.addItemToSlot(3, 9, 1);
						break;
					case 2:
						DeputyGeneral.morale += 1000;
						break;
					case 3:
						GameCanvas.doubleMoney = 2;
						GameCanvas.doubleExp = 2;
						break;
					case 4:
						// Free slots are checked again because three items are added.
						if (GameCanvas.player.compactSlots() >= 3) {
							GameCanvas.player.addItemToSlot(4, 9, 1);
							GameCanvas.player.addItemToSlot(4, 9, 1);
							GameCanvas.player.addItemToSlot(4, 9, 1);
						}
						break;
					case 5:
					case 16:
						if (DeputyGeneral.slotStates[DeputyGeneral.selected][0] == 2) {
							DeputyGeneral.slotStates[DeputyGeneral.selected][0] = 1;
						}
						break;
					case 6:
						addEnergy();
						break;
					case 7:
						GameCanvas.player.resetForNewLevel();
						break;
					case 8:
						addEnergy();
						break;
					case 9:
						GameCanvas.levelsLocked = false;
						GameCanvas.lockedLevel = 0;
						break;
					case 10:
					case 11:
					case 12:
					case 13:
					case 14:
						// itemId splits into type and index, e.g. 1016 gives type 1, index 16,
						// added once with bonus level 8 to match the +8 in the description.
						GameCanvas.player.addItemWithBonus(itemId / 1000, itemId % 1000, 1, 8, selectedItemId);
						// The source unit is disabled and, when params[2] is not -1, its gem entry
						// in ItemData.itemIds is cleared.
						target.disabled = true;
						target.params[0] = -1;
						short gemSlot = target.params[2];
						if (gemSlot != -1) {
							ItemData.itemIds[gemSlot] = -1;
						}
						break;
					case 17:
						GameCanvas.inlayUnlocked = 1;
						break;
					case 18:
						GameCanvas.saleMode = 1;
						((ForgeScreen) GameCanvas.getInstance().screen).loadShopItems(GameCanvas.shopIndex);
						break;
					case 23:
						GameCanvas.chestSkill = true;
						break;
					case 103:
						GameCanvas.doubleExp = 2;
						break;
					case 104:
						GameCanvas.doubleMoney = 2;
						break;
					}
				}
				// Both requests go out after every successful message, whether or not the purchase
				// is complete.
				GameCanvas.sendRequest("SMS_HYTX_ZHAOYUN");
				GameCanvas.sendRequest(GameCanvas.requestCode);
			}
			break;
		case 5:
			// The notice screen closes on any key and returns to the shop list with the first row
			// highlighted.
			if (GameCanvas.anyKeyPressed()) {
				needsRedraw = true;
				stage = 0;
				setState(1); // 状态切换
			}
			break;
		case 8:
			if (GameCanvas.anyKeyPressed()) {
				// Dismissing the success screen picks an exit by stage; the order matters, since
				// stages 4 and 0 only take their branch when confirmPending is set.
				if(stage == 4 && confirmPending){
					finishPurchase();
				}else if(stage == 0 && confirmPending){
					cancelDialog();
				}else if(stage == 9){
					// 开启所有关卡后回到场景
					GameCanvas.levelsLocked = false;
					GameCanvas.lockedLevel = 0;
					active = false;
					GameCanvas.resumeDialog(0, savedArg1);
					GameCanvas.setScreen(GameCanvas.gameScreen);
					DialogBox.reset();
				}else if(stage == 23){
					finishPurchase();
				}else if(stage == 5){
					cancelAndReturn();
				}else if(stage == 16){
					cancelAndReturn();
				}else if(stage == 8){
					// After a paid revive the player is revived, canvas state 4 is set and play
					// resumes.
					needsRedraw = false;
					active = false;
					GameCanvas.revivePlayer();
					GameCanvas.setState(4);
					GameCanvas.setPlaying(true);
					GameCanvas.setScreen(GameCanvas.gameScreen);
				}else if(stage == 17){
					cancelDialog();
				}else if(stage == 18){
					cancelDialog();
				}else if(stage == 10 || stage == 11||
						stage == 12 || stage == 13 ||
						stage == 14 || stage == 15){
					// 道具显示确认后自动关闭商店
					finishPurchase();
				}else{
					needsRedraw = true;
					setState(1); // 状态切换
				}
			}
			break;
		}
	}
	private static boolean isEquipStage(int s) {
		// Stages 10 to 14, the equipment purchases opened by open with modes 0 to 4.
		return (s == 10 || s == 11
				|| s == 12 || s == 13
				|| s == 14);
	}

	/** 装备说明文字 */
	private static String buildItemDescription(int stage) {
		// Sets the shared itemId and resets selectedItemId to -1 as a side effect; the equipment
		// reward in update depends on this having run for the current stage.
		itemId = 1014;
		selectedItemId = -1;
		int itemType = 1;
		int itemIndex;
		String text;
		if (stage == 10) {
			itemId = 1014;
			// For 1014 this gives type 1 and index 14.
			itemType = itemId / 1000;
			itemIndex = itemId % 1000;
			text = "`cffb128" + "`sH" + ItemData.getNameAt(itemType, itemIndex) + "(+8)" + "`d"
					+ "`cffb128" + "\n`sH<能毁灭一切的可怕武器>";
		} else if (stage == 11) {
			itemId = 1015;
			itemType = itemId / 1000;
			itemIndex = itemId % 1000;
			text = "`cffb128" + "`sH" + ItemData.getNameAt(itemType, itemIndex) + "(+8)" + "`d"
					+ "`cffb128" + "\n`sH<能控制阴阳的无敌双剑>";
		} else if (stage == 12) {
			itemId = 1016;
			itemType = itemId / 1000;
			itemIndex = itemId % 1000;
			text = "`cffb128" + "`sH" + ItemData.getNameAt(itemType, itemIndex) + "(+8)" + "`d"
					+ "`cffb128" + "\n`sH<能掌控乾坤的神奇装备>";
		} else if (stage == 13) {
			itemId = 1017;
			itemType = itemId / 1000;
			itemIndex = itemId % 1000;
			text = "`cffb128" + "`sH" + ItemData.getNameAt(itemType, itemIndex) + "(+8)" + "`d"
					+ "`cffb128" + "\n`sH<天地间无敌的华丽双剑>";
		} else if (stage == 14) {
			itemId = 1018;
			itemType = itemId / 1000;
			itemIndex = itemId % 1000;
			text = "`cffb128" + "`sH" + ItemData.getNameAt(itemType, itemIndex) + "(+8)" + "`d"
					+ "`cffb128" + "\n`sH<天下第一的终极武器>";
		} else {
			// Other stages get no heading but still list the attributes of type 1, index 14.
			text = "";
			itemIndex = 14;
		}
		// 属性列表 (含+8强化加成)
		short attrCount = ItemData.getAttrCount(itemType, itemIndex);
		for (int n = 0; n < attrCount; n++) {
			short baseValue = ItemData.getAttrValueAt(itemType, itemIndex, n);
			int bonus = ItemData.computeBonus(ItemData.getAttrKey(itemType, itemIndex, n), itemType,
					ItemData.equipRank(itemType, itemIndex), 8);
			text += "`cff00c6" + "\n`sH" + ForgeScreen.attributeName(ItemData.getAttrKey(itemType, itemIndex, n))
					+ ":" + (baseValue + bonus) + "`d";
		}
		text += "\n`sH凹槽:";
		if (selectedItemId == -1) {
			text += "空`d";
		} else {
			text += "(" + ItemData.getNameById(selectedItemId) + ")"
					+ ItemData.getDescriptionAt(selectedItemId / 1000, selectedItemId % 1000) + "`d";
		}
		return text;
	}

	/** 发送短信提示信息 */
	private static String buildSmsNotice(int stage) {
		// Example without a free message: required 2, sent 0 gives number 2, currentSent 1 and
		// price smsPrice times 2.
		int number = requiredSmsCounts[stage];
		int currentSent = sentSmsCounts[stage];

		// 如果免费一次
		if (freeSmsAvailable) {
			/** 所需要发送的短信数量 */
			number -= 1;
			// With a free message one fewer is charged and the shown message number is not
			// advanced.
			currentSent = sentSmsCounts[stage];
		} else {
			/** 所需要发送的短信数量 */
			number = requiredSmsCounts[stage];
			currentSent = sentSmsCounts[stage] + 1;
		}

		/** 总价 */
		int price = smsPrice * number;
		/*** 显示格式 */
		String msg;

		// Only multi-message stages show totals and progress; single-message stages start with a
		// bare line break.
		if (requiredSmsCounts[stage] > 1) {
			if (sentSmsCounts[stage] == 0) {
				msg = "\n" + "资费" + price + "元，需发送" + number
						+ "条扣费短信。请点播第" + currentSent + "条。";
			} else {
				// After 1 of 2 sent: currentSent is 2, so it shows 1 sent and 2 - 2 + 1 = 1 still
				// to send.
				msg = "\n" + "你已成功发送" + (currentSent - 1) + "条，还需发送"
						+ (number - currentSent + 1) + "条。";
			}
			msg += "\n";
		} else {
			msg = "\n";
		}

		// The price per message, provider, service and hotline come from the values prepareSmsData
		// or loadSmsConfig last set.
		msg += "您将选择使用由" + providerName + "提供的" + serviceName
				+ "业务，信息费" + smsPrice + "元/条(不含通信费)，"
				+ "继续点播开始享受服务，返回则不扣费。客服电话：" + serviceHotline;
		return msg;
	}

	/** 构造提示文字 */
	private static String buildDialogText() {
		// Rebuilds dialogText from scratch: purchase stages append the price notice, notice stages
		// 19 to 22 have fixed text, and a stage with no case gives an empty string.
		dialogText = "";
		switch (stage) {
		case 0:
			dialogText += "" + "`c9de32e"
					+ "`sH立即获得2万两" + "\n" + "`d";
			dialogText += buildSmsNotice(stage);
			break;
		case 1:
			dialogText += "" + "`c9de32e"
					+ "`sH至尊套装," + "\n" + "`sH独一无二的极品装备" + "`d";
			dialogText += buildSmsNotice(stage);
			break;
		case 2:
			dialogText += "" + "`c9de32e"
					+ "`sH立即获得1千战魂" + "\n" + "`sH副将轻松升10级" + "`d";
			dialogText += buildSmsNotice(stage);
			break;
		case 3:
			dialogText += "" + "`c9de32e"
					+ "`sH获得双倍经验附赠双倍金钱" + "\n" + "`sH快速升级，快速致富" + "\n"
					+ "`sH(购买金钱也会变成双倍哟!)" + "`d";
			dialogText += buildSmsNotice(stage);
			break;
		case 4:
			dialogText += "" + "`c9de32e"
					+ "`sH获得3颗超级强化石" + "\n" + "`sH100%强化成功率装备的福音!" + "`d";
			dialogText += buildSmsNotice(stage);
			break;
		case 5:
			dialogText += "" + "`c9de32e"
					+ "`sH激活吕布为副将，天下第一猛将听从调遣!" + "`d";
			dialogText += buildSmsNotice(stage);
			break;
		case 6:
			dialogText += "" + "`c9de32e"
					+ "`sH苍龙觉醒,连升3级" + "\n" + "`\u590D\u6D3B\u5E76\u8FDE\u53475\u7EA7" + "`d";
			dialogText += buildSmsNotice(stage);
			break;
		case 7:
			dialogText += "" + "`c9de32e"
					+ "`sH重新配置属性技能点,体验别样游戏乐趣!" + "`d";
			dialogText += buildSmsNotice(stage);
			break;
		case 8:
			dialogText += "" + "`c9de32e"
					+ "`sH立即原地复活,并连升5级" + "`d";
			dialogText += buildSmsNotice(stage);
			break;
		case 9:
			dialogText += "" +
					"`c9de32e"
					+ "`sH是否解救天下第一美女貂蝉,\n"
					+ "`sH从此踏上英雄之路?\n" +
						"`sH(开启所有关卡)" + "`d" +"`d";
			dialogText += buildSmsNotice(stage);
			break;
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
			// Equipment stages build their text from item data, which also sets itemId for the
			// reward.
			dialogText += buildItemDescription(stage);
			dialogText += buildSmsNotice(stage);
			break;
		case 16:
			dialogText += "" + "`c9de32e"
					+ "`sH激活诸葛亮为副将，天下第一谋士听从调遣!" + "`d";
			dialogText += buildSmsNotice(stage);
			break;
		case 17:
			dialogText += "" + "`c9de32e"
					+ "`sH开启功能后,强大宝石任你镶嵌！" + "`d";
			dialogText += buildSmsNotice(stage);
			break;
		case 18:
			dialogText += "" + "`c9de32e"
					+ "`sH商店内所有物品一律三折" + "\n" + "`sH三折卡实惠多多!" + "`d";
			dialogText += buildSmsNotice(stage);
			break;
		case 19:
			// 背包空间不足
			dialogText += "`cff0000"
					+ "`sH背包空间不足" + "`d";
			dialogText += "\n";
			dialogText += "\n" + "`sH请空出2个以上足够的空间!" + "`d";
			dialogText += "\n";
			break;
		case 20:
			// 背包空间不足
			dialogText += "`cff0000"
					+ "`sH背包空间不足" + "`d";
			dialogText += "\n";
			dialogText += "\n" + "`sH请空出3个以上足够的空间!" + "`d";
			dialogText += "\n";
			break;
		case 21:
			// 已开启
			dialogText += "`cff0000"
					+ "`sH已开启" + "`d";
			dialogText += "\n";
			break;
		case 22:
			// 等级上限
			dialogText += "`cff0000"
					+ "`sH您等级已达到上限" + "`d";
			dialogText += "\n";
			break;
		case 23:
			dialogText += "" + "`c9de32e"
					+ "`sH学习开箱术，所有宝箱任你开" + "`d";
			dialogText += buildSmsNotice(stage);
			break;
		case 103:
			dialogText += "" + "`c9de32e"
					+ "`sH事半功倍,快速升级\n" + "`sH游戏中开启双倍经验" + "`d";
			dialogText += buildSmsNotice(stage);
			break;
		case 104:
			dialogText += "" + "`c9de32e"
					+ "`sH获得双倍金钱" + "\n" + "`sH(购买金钱也会变成双倍哟!)" + "`d";
			dialogText += buildSmsNotice(stage);
			break;
		}
		return dialogText;
	}

	/** 開始購入 */
	private void startSending() {
		// Number, text and price are chosen when confirming, so they follow the current smsCenter;
		// state 4 with status -1 starts the polling in update.
		prepareSmsData();
		setState(4); //設置初始顯示
		sendStatus = -1; // 等待发送
		needsRedraw = true;
		// Restarting pollTicks gives the two-update delay before the send.
		pollTicks = 0;
		GameCanvas.requestRedraw();
	}

	/** 成功发送短信计数器 */
	private static void incrementSentCount() {
		sentSmsCounts[stage]++;
		// Clamped so the count never passes the required count that update compares against.
		if (sentSmsCounts[stage] >= requiredSmsCounts[stage]) {
			sentSmsCounts[stage] = requiredSmsCounts[stage];
		}
	}

	/** 准备短信要送信的資料 */
	public static void prepareSmsData() {
		// When SMS is disabled the number, text and price from loadSmsConfig stay in place.
		if (!GameCanvas.smsEnabled) 
			return;

		// Per-stage code, appended to the command only in the first branch; stages without a case
		// leave it empty.
		String s = "";
		switch (stage) {
		case 0:
			s = "05";
			break;
		case 1:
			s = "06";
			break;
		case 2:
			s = "07";
			break;
		case 3:
			s = "08";
			break;
		case 4:
			s = "09";
			break;
		case 5:
			s = "14";
			break;
		case 8:
			s = "13";
			break;
		case 9:
			s = "02";
			break;
		case 10:
			s = "16";
			break;
		case 11:
			s = "17";
			break;
		case 12:
			s = "18";
			break;
		case 13:
			s = "19";
			break;
		case 14:
			s = "20";
			break;
		case 16:
			s = "15";
			break;
		case 17:
			s = "10";
			break;
		case 18:
			s = "12";
			break;
		case 23:
			s = "11";
			break;
		}

		// The branch depends on whether smsCenter contains one of the listed digit strings; a null
		// or empty value uses the default settings.
		if (GameCanvas.smsCenter != null
				&& !"".equals(GameCanvas.smsCenter)) {
			if (GameCanvas.smsCenter.indexOf("1380055") >= 0
					|| GameCanvas.smsCenter.indexOf("1380077") >= 0
					|| GameCanvas.smsCenter.indexOf("1380027") >= 0
					|| GameCanvas.smsCenter.indexOf("1380071") >= 0
					|| GameCanvas.smsCenter.indexOf("1380072") >= 0
					|| GameCanvas.smsCenter.indexOf("1380079") >= 0
					|| GameCanvas.smsCenter.indexOf("1380097") >= 0
					|| GameCanvas.smsCenter.indexOf("1380053") >= 0
					|| GameCanvas.smsCenter.indexOf("1380054") >= 0
					|| GameCanvas.smsCenter.indexOf("1380063") >= 0
					|| GameCanvas.smsCenter.indexOf("1380029") >= 0
					|| GameCanvas.smsCenter.indexOf("1380091") >= 0
					|| GameCanvas.smsCenter.indexOf("1380028") >= 0
					|| GameCanvas.smsCenter.indexOf("1380081") >= 0
					|| GameCanvas.smsCenter.indexOf("1380082") >= 0
					|| GameCanvas.smsCenter.indexOf("1380083") >= 0
					|| GameCanvas.smsCenter.indexOf("1380022") >= 0
					|| GameCanvas.smsCenter.indexOf("1380047") >= 0
					|| GameCanvas.smsCenter.indexOf("1380087") >= 0
					|| GameCanvas.smsCenter.indexOf("1380088") >= 0
					|| GameCanvas.smsCenter.indexOf("1380023") >= 0
					|| GameCanvas.smsCenter.indexOf("13010") >= 0) {
				// smsPrice must be set before computeSmsCosts, which divides by it.
				smsPrice = 1;
				computeSmsCosts();
				smsNo = "10661098";
				smsCommandText = "X866 " + channelCode + " 01 23 "
						+ s + " " + "6";
				providerName = "示例服务商丙";
				serviceName = "短信互动";
				serviceHotline = "4000000001";
				return;
			} else if (GameCanvas.smsCenter.indexOf("1380059") >= 0
					|| GameCanvas.smsCenter.indexOf("1380010") >= 0) {
				smsPrice = 1;
				computeSmsCosts();
				smsNo = "10660122035";
				smsCommandText = "8888 " + channelCode + " 23";
				providerName = "示例服务商乙";
				serviceName = "游戏风云榜";
				serviceHotline = "4000000000";
				return;
			}
		}

		// Default settings, charged at 2 per message.
		smsPrice = 2;
		computeSmsCosts();
		smsNo = "10667766";
		smsCommandText = "X13 " + channelCode + " 01 23";
		providerName = "示例服务商甲";
		serviceName = "短信乐园";
		serviceHotline = "010-00000000";
	}

	/** 计算短信数量 */
	private static void computeSmsCosts() {
		// Required count is base / price with integer division, plus one with a free message; e.g.
		// base 4 at price 2 gives 2, base 2 at price 1 gives 2, or 3 with the free message.
		for (int i = 0; i < baseSmsCounts.length; i++) {
			// 如果免费一条
			if (freeSmsAvailable) {
				requiredSmsCounts[i] = (byte) (baseSmsCounts[i] / smsPrice + 1);
			} else {
				requiredSmsCounts[i] = (byte) (baseSmsCounts[i] / smsPrice);
			}
		}
	}

	/**************************注册SMS控制 Begin**************************/
	public static void loadSmsConfig() {
		GameCanvas.smsEnabled = true;
		try {
			// Fields are read in a fixed order matching the resource layout; two UTF strings are
			// read and discarded only to advance past them.
			DataInputStream in = new DataInputStream(MIDletBridge
					.getResourceAsStream(Midlet2010082711471415.app.getClass(), "chy.hy"));

			showTwoLogos = in.readBoolean();
			firstLogoColor = in.readInt();
			GameCanvas.leftKeyLabel = in.readUTF();
			GameCanvas.rightKeyLabel = in.readUTF();
			smsPrice = in.readByte();
			smsNo = in.readUTF();
			smsCommandText = in.readUTF();

			in.readUTF();

			smsFreeNo = in.readUTF();
			in.readUTF();
			// The literal text null marks that no free message is offered.
			if (!"null".equals(smsFreeNo)) {
				freeSmsAvailable = true;
			}

			channelCode = in.readUTF();
			in.close();
			System.gc();
		} catch (Exception e) {
			// On any read failure onConfigMissing runs, and fields not yet read keep their
			// defaults, such as channelCode "00".
			GameCanvas.onConfigMissing();
		}

		// 计算短信数目
		computeSmsCosts();
		// Channel code "97" forces two soft keys plus the extra key; otherwise the count follows
		// which labels are not the literal null.
		if (channelCode.equals("97")) {
			// 显示两个按钮
			GameCanvas.softKeyCount = 2;
			GameCanvas.extraSoftKey = true;
			GameCanvas.confirmSoftKey = true;
		} else
		// 两个按钮
		if (!GameCanvas.leftKeyLabel.equals("null")
				&& !GameCanvas.rightKeyLabel.equals("null")) {
			GameCanvas.softKeyCount = 2;
			GameCanvas.confirmSoftKey = true;
		} else
		// 一个按钮
		if (!GameCanvas.leftKeyLabel.equals("null")) {
			GameCanvas.softKeyCount = 1;
			GameCanvas.confirmSoftKey = true;
		} else
		// 只有右键文字时用作唯一按钮
		if (!GameCanvas.rightKeyLabel.equals("null")) {
			GameCanvas.softKeyCount = 1;
			// With only a right label, it is moved into the left label so the single key shows it.
			GameCanvas.leftKeyLabel = GameCanvas.rightKeyLabel;
		}

		// With two logos the first uses the configured background colour; both layouts end with
		// the same image.
		if (showTwoLogos) {
			GameCanvas.logoCount = 2;
			GameCanvas.logoIndex = 0;
			GameCanvas.logoModes[0] = 2;
			GameCanvas.logoModes[1] = 2;
			GameCanvas.logoColors[0] = firstLogoColor;
			GameCanvas.logoColors[1] = 0xFFFFFF;
			GameCanvas.logoPaths = new String[GameCanvas.logoCount];
			GameCanvas.logoPaths[0] = "/l/l1.png";
			GameCanvas.logoPaths[1] = "/logo/hytx.png";
		} else {
			GameCanvas.logoCount = 1;
			GameCanvas.logoIndex = 0;
			GameCanvas.logoModes[0] = 2;
			GameCanvas.logoColors[0] = 0xFFFFFF;
			GameCanvas.logoPaths = new String[GameCanvas.logoCount];
			GameCanvas.logoPaths[0] = "/logo/hytx.png";
		}
	}

	/** 绘制购买界面 */
	public static void paint(Graphics graphics) {
		// The panel background and box are drawn first so the key labels sit on top.
		GameCanvas.panelRenderer.drawBackdrop(graphics, 0, 0);
		GameCanvas.panelRenderer.drawBox(graphics, 2, 0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, 2653542);
		GameCanvas.panelRenderer.updateAndPaint(graphics);
		// In state 4 labels appear only after a failure (two) or success (one); none are drawn
		// while waiting.
		switch (menuState) {
		case 1:
			drawKeyLabel(graphics, keyLabelIds[0], Graphics.BOTTOM | Graphics.LEFT);
			drawKeyLabel(graphics, keyLabelIds[2], Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 2:
			drawKeyLabel(graphics, keyLabelIds[1], Graphics.BOTTOM | Graphics.LEFT);
			drawKeyLabel(graphics, keyLabelIds[2], Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 3:
			drawKeyLabel(graphics, keyLabelIds[1], Graphics.BOTTOM | Graphics.LEFT);
			drawKeyLabel(graphics, keyLabelIds[2], Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 4:
			if (sendStatus == -3) {
				drawKeyLabel(graphics, keyLabelIds[6], Graphics.BOTTOM | Graphics.LEFT);
				drawKeyLabel(graphics, keyLabelIds[3], Graphics.BOTTOM | Graphics.RIGHT);
				break;
			}
			if (sendStatus == -2) {
				drawKeyLabel(graphics, keyLabelIds[2], Graphics.BOTTOM | Graphics.RIGHT);
			}
			break;
		case 5:
			drawKeyLabel(graphics, keyLabelIds[2], Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 6:
			drawKeyLabel(graphics, keyLabelIds[7], Graphics.BOTTOM | Graphics.LEFT);
			drawKeyLabel(graphics, keyLabelIds[2], Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 7:
			drawKeyLabel(graphics, keyLabelIds[7], Graphics.BOTTOM | Graphics.LEFT);
			drawKeyLabel(graphics, keyLabelIds[8], Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 8:
			drawKeyLabel(graphics, keyLabelIds[2], Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 9:
			drawKeyLabel(graphics, keyLabelIds[1], Graphics.BOTTOM | Graphics.LEFT);
			drawKeyLabel(graphics, keyLabelIds[2], Graphics.BOTTOM | Graphics.RIGHT);
			break;
		}
	}

	private static void drawKeyLabel(Graphics graphics, int textId, int anchor) {
		// Looks up the label text by id and draws it at the given anchor inside a fixed screen
		// area.
		GameCanvas.panelRenderer.drawAligned(graphics, GameCanvas.getText(textId), 1, 5, 5, 230, 310, anchor, true);
	}

	/**
	 * 点播成功处理
	 */
	private static void onSmsSent() {
		// Only stage 9 reacts per message: lockedLevel is cleared once the last required message
		// is sent.
		if (stage == 9) {
			if (sentSmsCounts[stage] >= requiredSmsCounts[stage]) {
				GameCanvas.lockedLevel = 0;
			}
			GameCanvas.sendRequest("SMS_HYTX_ZHAOYUN");
		}
	}

	/** 返回场景 */
	private static void finishAndReturn() {
		// Returns to the scene with savedArg2, the value stored when the unlock confirm was
		// opened.
		active = false;
		GameCanvas.resumeDialog(0, savedArg2);
		GameCanvas.setScreen(GameCanvas.gameScreen);
		DialogBox.reset();
		GameCanvas.requestRedraw();
	}

	/** 确认购买处理 */
	private static void finishPurchase() {
		// The casts require the current screen to be a ForgeScreen; this path marks it confirmed
		// and resumes it, where cancelDialog calls cancel instead.
		confirmPending = false;
		needsRedraw = false;
		active = false;
		GameCanvas.resumeGame = true;
		((ForgeScreen) GameCanvas.getInstance().screen).confirmPending = true;
		((ForgeScreen) GameCanvas.getInstance().screen).resumeFromPopup();
		GameCanvas.setScreen(GameCanvas.gameScreen);
	}

	/** 取消确认处理 */
	private static void cancelDialog() {
		confirmPending = false;
		needsRedraw = false;
		active = false;
		GameCanvas.resumeGame = true;
		((ForgeScreen) GameCanvas.getInstance().screen).cancel();
		GameCanvas.setScreen(GameCanvas.gameScreen);
	}

	/** 关闭购买界面 */
	public static void closeDialog() {
		// Public entry point for closing the overlay through the cancel path.
		cancelDialog();
	}

	/** 取消进入 */
	private static void cancelAndReturn() {
		needsRedraw = false;
		active = false;
		GameCanvas.resumeGame = true;
		((ForgeScreen) GameCanvas.getInstance().screen).cancel();
		needsRedraw = false;
		active = false;
		// Stage -1 leaves no purchase selected after leaving.
		stage = -1;
		GameCanvas.setScreen(GameCanvas.gameScreen);
	}

	/** 復活選擇 */
	private static void finishRevive() {
		needsRedraw = false;
		active = false;
		// The revive itself is left to the canvas through reviveRequested.
		GameCanvas.reviveRequested = true;
		GameCanvas.requestRedraw();
		GameCanvas.setScreen(GameCanvas.gameScreen);
	}

	/** 连升5级 */
	private static void addEnergy() {
		// Adds 5 to player.speed, clamped at 99, the same cap onOptionSelected checks for stage 6.
		GameCanvas.player.speed += 5;
		if (GameCanvas.player.speed >= 99) {
			GameCanvas.player.speed = 99;
		}
		GameCanvas.player.resetLevelStats();
		GameCanvas.player.updateSkills();
		// Experience is set to the threshold for the new value so the player starts it fresh.
		GameCanvas.player.expPoints = GameCanvas.player.getExpForLevel(GameCanvas.player.speed);
	}

	/** 复活 */
	public static void showReviveDialog()
	{
		needsRedraw = true;
		active = true;
		// Stage 8 is the paid revive; dismissing its success screen revives the player and resumes
		// play.
		stage = 8;
		setState(3); // 狀態切換
		GameCanvas.showOverlay();
	}

	/** 购买强化石 */
	public static void showStrengthen()
	{
		needsRedraw = true;
		active = true;
		confirmPending = true;
		// confirmPending makes both backing out and dismissing the success screen return to the
		// forge screen.
		stage = 4;
		setState(3); // 状态切换
		GameCanvas.showOverlay();
	}

	/** 宝石镶嵌功能 */
	public static void showTreasureDialog(){
		needsRedraw = true;
		active = true;
		confirmPending = true;
		// Stage 17 sets GameCanvas.inlayUnlocked once paid.
		stage = 17;
		setState(3); // 状态切换
		GameCanvas.showOverlay();
	}

	public static void showShopHome()
	{
		// Opens the shop list in state 1 with row 0 highlighted; onOptionSelected moves a chosen
		// row to the confirm screen.
		needsRedraw = true;
		active = true;
		stage = 0;
		setState(1);
		GameCanvas.showOverlay();
	}

	public static void showShopHomeConfirm(){
		needsRedraw = true;
		active = true;
		// Confirm for stage 0 with confirmPending, so dismissing the success screen goes through
		// cancelDialog instead of the list.
		confirmPending = true;
		stage = 0;
		setState(3);
		GameCanvas.showOverlay();
	}

	/** 打折卡 */
	public static void showDiscount()
	{
		needsRedraw = true;
		active = true;
		confirmPending = true;
		// Stage 18 sets saleMode and reloads the forge shop items once paid.
		stage = 18;
		setState(3);
		GameCanvas.showOverlay();
	}

	/** 开启所有宝箱 */
	public static void showBoxDialog()
	{
		needsRedraw = true;
		active = true;
		// Stage 23 sets GameCanvas.chestSkill once paid; backing out always closes through
		// cancelDialog.
		stage = 23;
		setState(3);
		GameCanvas.showOverlay();
	}

	/** 战魂赠送 */
	public static void showBattleSoulDialog()
	{
		needsRedraw = true;
		active = true;
		// Stage 2 adds 1000 to DeputyGeneral.morale once paid; backing out closes through
		// finishPurchase.
		stage = 2;
		setState(3);
		GameCanvas.showOverlay();
	}
}
