/*
 * Shows one instrument's position (buy and sell lots, average prices, floating profit/loss) and a
 * lot-quantity stepper with a radio choice of mode. onCreate reads the fragment arguments into two
 * parallel arrays, ratios (the value put in the edit box) and options (the amount published as
 * selectedAmount), and parses the position JSON when "sbData" is not "0". onCreateView binds the
 * views, seeds the stepper from defaultHands and fills the labels. After that, messageHandler
 * takes price updates (what 291) and position updates (what 4628), and both lead to
 * updateProfitLoss. Choices leave through the static fields inputNumber, storeMode, lotsSummary
 * and selectedAmount, which outlive any one instance.
 */
package app.chart;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.util.DecimalUtils;

import java.text.DecimalFormat;

import app.db.PriceHandDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class PositionOrderFragment extends ActivityHolderFragment implements View.OnClickListener {

    private EditText numberEdit;//手数数字
    private TextView inputNumberText;
    private TextView choiceNumberText;
    private ImageView leftBtn1;
    private ImageView leftBtn2;
    private ImageView rightBtn1;
    private ImageView rightBtn2;

    private TextView buyPositionText;
    private TextView buyAveragePriceText;
    private TextView buyMarketProfitLossText;


    private TextView sellPositionText;
    private TextView sellAveragePriceText;
    private TextView sellMarketProfitLossText;

    /**
     * Text last put into numberEdit: a ratio string, shown as a whole number once it is 1 or more.
     */
    public static String inputNumber = "";//手数

    private RadioButton addRadio;
    private RadioButton subRadio;
    private RadioButton subAllRadio;
    /**
     * "1", "2" or "3" for the three radio buttons; onCreateView resets it to "1" each time the
     * view is built.
     */
    public static String storeMode = "1";
    /**
     * Position lots as "SellLots_BuyLots", for example "3_1", or "0_0" when there is no position.
     */
    public static String lotsSummary;
    /**
     * Entry of options at selectedIndex, which runs in step with the ratio shown in numberEdit.
     */
    public static String selectedAmount;

    /**
     * Pattern "0.00" set in onCreate, used only for profit/loss values outside the ±0.01 band.
     */
    DecimalFormat decimalFormat;
    /**
     * Opened in onCreate and closed at its end, so it is only read while the arguments are parsed.
     */
    private PriceHandDatabase dataHelper;
    /**
     * One entry per stepper position; selectedIndex is clamped to 0..ratios.length - 1.
     */
    String[] ratios;

    private JSONObject orderData;
    private String itemName;
    /**
     * Last "bid_ask" pair split on "_": index 0 feeds the buy-side and index 1 the sell-side
     * profit/loss.
     */
    private String[] prices;
    private String orderTemplate = "{\"COMMAND\":\"NEWDEALORDER\",\"ACCOUNT\":\"1011110020\",\"ITEMNAME\":";
    /**
     * Current stepper position, indexing both ratios and options.
     */
    int selectedIndex = 0;
    /**
     * Raw position JSON, or "0" when flat; the 291 case treats " ", "" and "0" as having no
     * position.
     */
    private String sbData = "";

    /**
     * From the getHands branch it holds one more entry than ratios, and its last entry is the
     * divisor, shown in choiceNumberText.
     */
    String[] options = null;
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds the fragment, and the label updates run on that thread.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 291: //行情

                    prices = null;
                    // Kept in the field, so a later position message (4628) can recompute
                    // profit/loss with the latest prices.
                    prices = msg.obj.toString().split("_");
                    // Profit/loss is only recomputed when a position is known; otherwise the
                    // labels keep their zeros.
                    if (!sbData.equals(" ") && !sbData.equals("") && !sbData.equals("0"))
                        updateProfitLoss(prices[0], prices[1]);
                    break;

                case 4628://持仓

                    if (!msg.obj.toString().equals("0")) {
                        sbData = msg.obj.toString();
                        try {
                            JSONObject orderData1 = new JSONObject(msg.obj.toString());
                            // Replacing orderData means the next price tick computes profit/loss
                            // against these averages and lots.
                            orderData = orderData1;
                            PositionOrderFragment.lotsSummary = orderData1.getString("SellLots") + "_" + orderData1.getString("BuyLots");

                            sellPositionText.setText(orderData1.getString("SellLots"));
                            sellAveragePriceText.setText(DecimalUtils.getFormatDecimal(getContext(), orderData1.getString("SellAvgPrice"), itemName));
                            buyPositionText.setText(orderData1.getString("BuyLots"));
                            buyAveragePriceText.setText(DecimalUtils.getFormatDecimal(getContext(), orderData1.getString("BuyAvgPrice"), itemName));

                            // Uses the prices from the last 291 message, or from the arguments if
                            // none has arrived yet.
                            updateProfitLoss(prices[0], prices[1]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // "0" both marks the flat state for the 291 guard and for store_suball,
                        // and resets every label.
                        sbData = "0";
                        PositionOrderFragment.lotsSummary = "0_0";
                        sellPositionText.setText("0");
                        sellAveragePriceText.setText("0");
                        buyPositionText.setText("0");
                        buyAveragePriceText.setText("0");
                        buyMarketProfitLossText.setText("0");
                        sellMarketProfitLossText.setText("0");
                    }
                    break;
            }
        }

    };

    /**
     * One-based stepper position from the first "sbHands" field, or "1" without a preset;
     * onCreateView subtracts 1 to index ratios and options.
     */
    private String defaultHands = "";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }

    @Override
    public void onClick(View v) {
        // The four stepper cases break to the shared setText at the bottom; the radio cases return
        // early, so the edit box is left as it is.
        switch (v.getId()) {
            case R.id.left_btn1://减1
                // Steps down one position and stops at 0; for example "3.0" is shown as "3", but
                // "0.5" is kept as it is.
                selectedIndex--;
                if (selectedIndex <= 0) {
                    selectedIndex = 0;
                }
                PositionOrderFragment.selectedAmount = options[selectedIndex];
                if (Double.parseDouble(ratios[selectedIndex]) >= 1) {
                    PositionOrderFragment.inputNumber = "" + (int) Double.parseDouble(ratios[selectedIndex]);
                } else
                    PositionOrderFragment.inputNumber = String.valueOf(ratios[selectedIndex]);
                break;

            case R.id.left_btn2://减所以
                // Jumps to the first position.
                selectedIndex = 0;
                PositionOrderFragment.selectedAmount = options[selectedIndex];
                if (Double.parseDouble(ratios[0]) >= 1) {
                    PositionOrderFragment.inputNumber = "" + (int) Double.parseDouble(ratios[selectedIndex]);
                } else
                    PositionOrderFragment.inputNumber = String.valueOf(ratios[selectedIndex]);

                break;
            case R.id.right_btn1://加1
                selectedIndex++;
                // Clamps at the last ratio, so pressing again at the end keeps the same value.
                if (selectedIndex >= ratios.length - 1) {
                    selectedIndex = ratios.length - 1;
                }
                PositionOrderFragment.selectedAmount = options[selectedIndex];
                if (Double.parseDouble(ratios[selectedIndex]) >= 1) {
                    PositionOrderFragment.inputNumber = "" + (int) Double.parseDouble(ratios[selectedIndex]);
                } else
                    PositionOrderFragment.inputNumber = String.valueOf(ratios[selectedIndex]);

                break;
            case R.id.right_btn2://加所以
                // Jumps to the last position.
                selectedIndex = ratios.length - 1;
                PositionOrderFragment.selectedAmount = options[selectedIndex];
                if (Double.parseDouble(ratios[ratios.length - 1]) >= 1) {
                    PositionOrderFragment.inputNumber = "" + (int) Double.parseDouble(ratios[selectedIndex]);
                } else
                    PositionOrderFragment.inputNumber = String.valueOf(ratios[selectedIndex]);

                break;

            case R.id.store_add://先加仓

                storeMode = "1";
                return;
            case R.id.store_sub://先减仓

                storeMode = "2";
                return;
            case R.id.store_suball://同时减仓

                // Mode 3 also refreshes lotsSummary from the position held in orderData, or "0_0"
                // when sbData is "0".
                storeMode = "3";

                System.out.println("havePrice---" + sbData);
                if (!sbData.equals("0")) {
                    try {
                        lotsSummary = orderData.getString("SellLots") + "_" + orderData.getString("BuyLots");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    lotsSummary = "0_0";
                }
                return;
            default:
                return;
        }
        numberEdit.setText(inputNumber);
    }

    /**
     * Every label field is null until this runs, and the handler and updateProfitLoss write to
     * them. All seven clickable views share onClick.
     */
    private void bindViews(View view) {
        numberEdit = view.findViewById(R.id.et_number);
        inputNumberText = view.findViewById(R.id.input_number);
        choiceNumberText = view.findViewById(R.id.choice_number);
        leftBtn1 = view.findViewById(R.id.left_btn1);
        leftBtn2 = view.findViewById(R.id.left_btn2);
        rightBtn1 = view.findViewById(R.id.right_btn1);
        rightBtn2 = view.findViewById(R.id.right_btn2);

        buyPositionText = view.findViewById(R.id.buy_position);
        buyAveragePriceText = view.findViewById(R.id.buy_average_price);
        buyMarketProfitLossText = view.findViewById(R.id.buy_market_pro_loss);

        sellPositionText = view.findViewById(R.id.sell_position);
        sellAveragePriceText = view.findViewById(R.id.sell_average_price);
        sellMarketProfitLossText = view.findViewById(R.id.sell_market_pro_loss);

        addRadio = view.findViewById(R.id.store_add);
        subRadio = view.findViewById(R.id.store_sub);
        subAllRadio = view.findViewById(R.id.store_suball);


        leftBtn1.setOnClickListener(this);
        leftBtn2.setOnClickListener(this);
        rightBtn1.setOnClickListener(this);
        rightBtn2.setOnClickListener(this);

        addRadio.setOnClickListener(this);
        subRadio.setOnClickListener(this);
        subAllRadio.setOnClickListener(this);
    }


    /**
     * Sell side is (SellAvgPrice − ask) × SellLots × SellRate; buy side is (bid − BuyAvgPrice) ×
     * BuyLots × BuyRate. For example, a sell average of 1.2050, an ask of 1.2000, 2 lots and a
     * rate of 100 give 1.00. Any parse or JSON failure leaves the labels unchanged.
     */
    private void updateProfitLoss(String bidPrice, String askPrice) {
        try {
            double sellProfitLoss = (Double.parseDouble(orderData.getString("SellAvgPrice")) - Double.parseDouble(askPrice)) * Double.parseDouble(orderData.getString("SellLots")) * Double.parseDouble(orderData.getString("SellRate"));
            double buyProfitLoss = (Double.parseDouble(bidPrice) - Double.parseDouble(orderData.getString("BuyAvgPrice"))) * Double.parseDouble(orderData.getString("BuyLots")) * Double.parseDouble(orderData.getString("BuyRate"));
            double total = 0;
            // Results strictly between −0.01 and 0.01 are shown as "0" rather than "0.00" or
            // "-0.00"; total is always 0 here.
            if ((sellProfitLoss - total < 0.01) && (sellProfitLoss - total > -0.01)) {
                sellMarketProfitLossText.setText("0");
            } else {
                sellMarketProfitLossText.setText(decimalFormat.format(sellProfitLoss));
            }

            if ((buyProfitLoss - total < 0.01) && (buyProfitLoss - total > -0.01)) {
                buyMarketProfitLossText.setText("0");
            } else {
                buyMarketProfitLossText.setText(decimalFormat.format(buyProfitLoss));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        decimalFormat = new DecimalFormat("0.00");
        dataHelper = new PriceHandDatabase(activity);
        // "sbData" is "0" when there is no position, and otherwise holds the position JSON that is
        // parsed below.
        sbData = getArguments().getString("sbData");

        itemName = getArguments().getString("sbName");
        try {
            if (getArguments().getString("sbData").equals("0")) {

                prices = getArguments().getString("sbPrice").split("_");
                if (TextUtils.isEmpty((getArguments().getString("sbHands")))) {

                    // Hands string split on "_", with the last field as the divisor. For example,
                    // "1_2_5_10" gives options [1,2,5,10] and ratios ["0.1","0.2","0.5"]; 10/10
                    // would give "1.0". With no preset, the stepper starts at the first entry.
                    defaultHands = "1";
                    options = dataHelper.getHands(itemName).split("_");
                    ratios = new String[options.length - 1];

                    for (int i = 0; i < options.length - 1; i++) {
                        float value = (Float.parseFloat(options[i]) / Float.parseFloat(options[options.length - 1]));
                        ratios[i] = String.valueOf(value);
                    }
                } else {

                    // Preset path. For example, "sbHands" "2_0.5_1_3" with change "10" gives
                    // defaultHands "2", options [5,10,30,10] (each product truncated to int) and
                    // ratios ["0.5","1","3"].
                    String change = dataHelper.getChange(getArguments().getString("sbId"));
                    String[] hand = getArguments().getString("sbHands").split("_");
                    defaultHands = hand[0];
                    String allHand = "";
                    for (int i = 1; i < hand.length; i++) {
                        allHand = allHand + (int)(Double.parseDouble(hand[i]) * Double.parseDouble(change)) + "_";

                    }

                    ratios = new String[hand.length - 1];

                    System.arraycopy(hand, 1, ratios, 0, hand.length - 1);
                    options = (allHand + change).split("_");
                }

            } else {
                orderData = new JSONObject(getArguments().getString("sbData"));
                prices = getArguments().getString("sbPrice").split("_");
                if (TextUtils.isEmpty((getArguments().getString("sbHands")))) {
                    // With a position and no preset, the stepper starts at the first entry.
                    defaultHands = "1";
                    options = dataHelper.getHands(itemName).split("_");
                    ratios = new String[options.length - 1];

                    for (int i = 0; i < options.length - 1; i++) {
                        float value = (Float.parseFloat(options[i]) / Float.parseFloat(options[options.length - 1]));
                        ratios[i] = String.valueOf(value);
                    }
                } else {

                    String change = dataHelper.getChange(getArguments().getString("sbId"));
                    String[] hand = getArguments().getString("sbHands").split("_");
                    defaultHands = hand[0];
                    String allHand = "";
                    for (int i = 1; i < hand.length; i++) {
                        allHand = allHand + (int)(Double.parseDouble(hand[i]) * Double.parseDouble(change)) + "_";

                    }

                    ratios = new String[hand.length - 1];

                    System.arraycopy(hand, 1, ratios, 0, hand.length - 1);
                    options = (allHand + change).split("_");
                }

            }
        } catch (Exception e) {
        }
        // Runs even when parsing failed, because the catch above swallows every exception.
        dataHelper.closeDatabase();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.price_sell, null);//用LayoutInflater得到view,、
        bindViews(view);
        storeMode = "1";
        try {
            // For example, defaultHands "2" gives pos 1, so the edit box shows ratios[1] and
            // selectedAmount becomes options[1]. Any failure skips the rest of this block.
            int pos = Integer.parseInt(defaultHands) - 1;
            inputNumber = ratios[pos];
            numberEdit.setText(inputNumber);
            selectedIndex = pos;
            selectedAmount = options[pos];
            if (!getArguments().getString("sbData").equals("0")) {
                choiceNumberText.setText(options[options.length - 1]);
                sellPositionText.setText(orderData.getString("SellLots"));
                sellAveragePriceText.setText(DecimalUtils.getFormatDecimal(getContext(), orderData.getString("SellAvgPrice"), itemName));
                buyPositionText.setText(orderData.getString("BuyLots"));
                buyAveragePriceText.setText(DecimalUtils.getFormatDecimal(getContext(), orderData.getString("BuyAvgPrice"), itemName));

                // "1" checks the add radio and "2" the sub radio; any other value leaves no radio
                // checked by this code and storeMode at "1".
                if (orderData.getString("WhetherPriorityClosed").equals("1")) {
                    addRadio.setChecked(true);
                    storeMode = "1";

                } else if (orderData.getString("WhetherPriorityClosed").equals("2")) {
                    subRadio.setChecked(true);
                    storeMode = "2";
                }
                // Shows profit/loss straight away from the argument prices, before any 291 message
                // arrives.
                updateProfitLoss(prices[0], prices[1]);

            } else {
                choiceNumberText.setText(options[options.length - 1]);

            }

        } catch (Exception e) {
        }

        return view;
    }

    /**
     * Only default teardown; the static selections keep their last values after the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
