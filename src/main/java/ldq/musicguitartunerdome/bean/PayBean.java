/*
 * Write-only request body: a receipt string, an int system_type, the money amount as a string and
 * an int gold count. Fields that are never set keep null or 0.
 */
package ldq.musicguitartunerdome.bean;

/**
 * 充值下单
 */
public class PayBean {
    private String receipt;
    private int system_type;
    private String money;
    private int gold;

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public void setSystem_type(int system_type) {
        this.system_type = system_type;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public void setGold(int gold) {
        this.gold = gold;
    }
}
