package com.zalmevia.iemand.model;

// KEEP INCLUDES - put your custom includes here
// KEEP INCLUDES END
/**
 * Entity mapped to table "BANK".
 */
public class Bank {

    private Long id;
    private String bankId;
    private String bic;
    private String name;
    private String icon;


    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public Bank() {
    }

    public Bank(Long id, String bankId, String bic, String name, String icon) {
        this.id = id;
        this.bankId = bankId;
        this.bic = bic;
        this.name = name;
        this.icon = icon;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBankId() {
        return bankId;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public String getBic() {
        return bic;
    }

    public void setBic(String bic) {
        this.bic = bic;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    // KEEP METHODS - put your custom methods here
    /** Shown by the bank lists' ArrayAdapter. */
    @Override
    public String toString() {
        return name;
    }
    // KEEP METHODS END

}
