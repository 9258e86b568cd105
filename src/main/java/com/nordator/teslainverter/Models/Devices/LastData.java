/*
 * Holds a set of readings for a device as strings exactly as Gson reads them from JSON. These are
 * grid, load, pv and bat values per numbered phase, energy figures and three fault fields. Nothing
 * here parses or checks the values, so any numeric conversion and its failure cases belong to
 * callers. The object crosses Android component boundaries as a Parcel: the constructor reads and
 * writeToParcel writes all forty-five strings in one fixed order that both must keep.
 */
package com.nordator.teslainverter.Models.Devices;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LastData implements Parcelable {
    /**
     * Grid fields come in sets of four per numbered phase (phase, volts, watts, freq) for phases 1
     * to 3, and each JSON key is spelled exactly like its field.
     */
    @SerializedName("gridPhase1")
    @Expose
    private String gridPhase1;


    @SerializedName("gridVolts1")
    @Expose
    private String gridVolts1;


    @SerializedName("gridWatts1")
    @Expose
    private String gridWatts1;


    @SerializedName("gridFreq1")
    @Expose
    private String gridFreq1;


    @SerializedName("gridPhase2")
    @Expose
    private String gridPhase2;


    @SerializedName("gridVolts2")
    @Expose
    private String gridVolts2;


    @SerializedName("gridWatts2")
    @Expose
    private String gridWatts2;


    @SerializedName("gridFreq2")
    @Expose
    private String gridFreq2;


    @SerializedName("gridPhase3")
    @Expose
    private String gridPhase3;


    @SerializedName("gridVolts3")
    @Expose
    private String gridVolts3;


    @SerializedName("gridWatts3")
    @Expose
    private String gridWatts3;


    @SerializedName("gridFreq3")
    @Expose
    private String gridFreq3;


    /**
     * Load fields repeat per phase with a fifth member, loadPercent, giving fifteen load fields
     * against twelve grid fields. Adding one means updating both the parcel read and write
     * sequences.
     */
    @SerializedName("loadPhase1")
    @Expose
    private String loadPhase1;


    @SerializedName("loadVolts1")
    @Expose
    private String loadVolts1;


    @SerializedName("loadWatts1")
    @Expose
    private String loadWatts1;


    @SerializedName("loadFreq1")
    @Expose
    private String loadFreq1;


    @SerializedName("loadPercent1")
    @Expose
    private String loadPercent1;


    @SerializedName("loadPhase2")
    @Expose
    private String loadPhase2;


    @SerializedName("loadVolts2")
    @Expose
    private String loadVolts2;


    @SerializedName("loadWatts2")
    @Expose
    private String loadWatts2;


    @SerializedName("loadFreq2")
    @Expose
    private String loadFreq2;


    @SerializedName("loadPercent2")
    @Expose
    private String loadPercent2;


    @SerializedName("loadPhase3")
    @Expose
    private String loadPhase3;


    @SerializedName("loadVolts3")
    @Expose
    private String loadVolts3;


    @SerializedName("loadWatts3")
    @Expose
    private String loadWatts3;


    @SerializedName("loadFreq3")
    @Expose
    private String loadFreq3;


    @SerializedName("loadPercent3")
    @Expose
    private String loadPercent3;


    /**
     * Only two bat fields exist, and they carry no phase number, unlike the grid, load and pv
     * groups.
     */
    @SerializedName("batVolts")
    @Expose
    private String batVolts;


    @SerializedName("batPercent")
    @Expose
    private String batPercent;


    /**
     * The pv groups hold three members per phase (phase, volts and watts) with no frequency field.
     */
    @SerializedName("pvPhase1")
    @Expose
    private String pvPhase1;


    @SerializedName("pvVolts1")
    @Expose
    private String pvVolts1;


    @SerializedName("pvWatts1")
    @Expose
    private String pvWatts1;


    @SerializedName("pvPhase2")
    @Expose
    private String pvPhase2;


    @SerializedName("pvVolts2")
    @Expose
    private String pvVolts2;


    @SerializedName("pvWatts2")
    @Expose
    private String pvWatts2;


    @SerializedName("pvPhase3")
    @Expose
    private String pvPhase3;


    @SerializedName("pvVolts3")
    @Expose
    private String pvVolts3;


    @SerializedName("pvWatts3")
    @Expose
    private String pvWatts3;


    /**
     * The four energy fields are separate strings per period; no code here relates them, so a
     * total is never checked against the year, month or day values.
     */
    @SerializedName("energyTotal")
    @Expose
    private String energyTotal;


    @SerializedName("energyYear")
    @Expose
    private String energyYear;


    @SerializedName("energyMonth")
    @Expose
    private String energyMonth;


    @SerializedName("energyDay")
    @Expose
    private String energyDay;


    /**
     * The three fault fields are stored as received, with no decoding in this class.
     */
    @SerializedName("faultA")
    @Expose
    private String faultA;


    @SerializedName("faultB")
    @Expose
    private String faultB;


    @SerializedName("faultC")
    @Expose
    private String faultC;

    /**
     * Reads forty-five strings in the same sequence as writeToParcel. A mismatch would not throw
     * but would place values in the wrong fields; for example, swapping the first two reads would
     * give gridVolts1 the value written from gridPhase1.
     */
    protected LastData(Parcel in) {
        gridPhase1 = in.readString();
        gridVolts1 = in.readString();
        gridWatts1 = in.readString();
        gridFreq1 = in.readString();
        gridPhase2 = in.readString();
        gridVolts2 = in.readString();
        gridWatts2 = in.readString();
        gridFreq2 = in.readString();
        gridPhase3 = in.readString();
        gridVolts3 = in.readString();
        gridWatts3 = in.readString();
        gridFreq3 = in.readString();
        // The load block begins after the twelve grid reads, at the thirteenth string.
        loadPhase1 = in.readString();
        loadVolts1 = in.readString();
        loadWatts1 = in.readString();
        loadFreq1 = in.readString();
        loadPercent1 = in.readString();
        loadPhase2 = in.readString();
        loadVolts2 = in.readString();
        loadWatts2 = in.readString();
        loadFreq2 = in.readString();
        loadPercent2 = in.readString();
        loadPhase3 = in.readString();
        loadVolts3 = in.readString();
        loadWatts3 = in.readString();
        loadFreq3 = in.readString();
        loadPercent3 = in.readString();
        // The bat values sit between the load and pv blocks, as the twenty-eighth and twenty-ninth
        // strings.
        batVolts = in.readString();
        batPercent = in.readString();
        // The pv reads run from the thirtieth to the thirty-eighth string.
        pvPhase1 = in.readString();
        pvVolts1 = in.readString();
        pvWatts1 = in.readString();
        pvPhase2 = in.readString();
        pvVolts2 = in.readString();
        pvWatts2 = in.readString();
        pvPhase3 = in.readString();
        pvVolts3 = in.readString();
        pvWatts3 = in.readString();
        // The energy reads are the thirty-ninth to forty-second strings, and the fault reads that
        // follow close the sequence at forty-five.
        energyTotal = in.readString();
        energyYear = in.readString();
        energyMonth = in.readString();
        energyDay = in.readString();
        faultA = in.readString();
        faultB = in.readString();
        faultC = in.readString();
    }

    /**
     * Android requires this exact name; Device's constructor relies on it when it calls
     * readParcelable for the nested lastData.
     */
    public static final Creator<LastData> CREATOR = new Creator<LastData>() {
        @Override
        public LastData createFromParcel(Parcel in) {
            return new LastData(in);
        }

        @Override
        public LastData[] newArray(int size) {
            return new LastData[size];
        }
    };

    /**
     * Every accessor in this class stores and returns the string reference unchanged. A null from
     * JSON or from the parcel is handed back as null, so callers must check for it before parsing,
     * and an empty string is kept as empty rather than treated as missing.
     */
    public String getGridPhase1() {
        return gridPhase1;
    }

    public void setGridPhase1(String gridPhase1) {
        this.gridPhase1 = gridPhase1;
    }

    public String getGridVolts1() {
        return gridVolts1;
    }

    public void setGridVolts1(String gridVolts1) {
        this.gridVolts1 = gridVolts1;
    }

    public String getGridWatts1() {
        return gridWatts1;
    }

    public void setGridWatts1(String gridWatts1) {
        this.gridWatts1 = gridWatts1;
    }

    public String getGridFreq1() {
        return gridFreq1;
    }

    public void setGridFreq1(String gridFreq1) {
        this.gridFreq1 = gridFreq1;
    }

    public String getGridPhase2() {
        return gridPhase2;
    }

    public void setGridPhase2(String gridPhase2) {
        this.gridPhase2 = gridPhase2;
    }

    public String getGridVolts2() {
        return gridVolts2;
    }

    public void setGridVolts2(String gridVolts2) {
        this.gridVolts2 = gridVolts2;
    }

    public String getGridWatts2() {
        return gridWatts2;
    }

    public void setGridWatts2(String gridWatts2) {
        this.gridWatts2 = gridWatts2;
    }

    public String getGridFreq2() {
        return gridFreq2;
    }

    public void setGridFreq2(String gridFreq2) {
        this.gridFreq2 = gridFreq2;
    }

    public String getGridPhase3() {
        return gridPhase3;
    }

    public void setGridPhase3(String gridPhase3) {
        this.gridPhase3 = gridPhase3;
    }

    public String getGridVolts3() {
        return gridVolts3;
    }

    public void setGridVolts3(String gridVolts3) {
        this.gridVolts3 = gridVolts3;
    }

    public String getGridWatts3() {
        return gridWatts3;
    }

    public void setGridWatts3(String gridWatts3) {
        this.gridWatts3 = gridWatts3;
    }

    public String getGridFreq3() {
        return gridFreq3;
    }

    public void setGridFreq3(String gridFreq3) {
        this.gridFreq3 = gridFreq3;
    }

    /**
     * The load accessors pass values through as well. The percent getters do no range check, so a
     * value outside 0 to 100, or one that is not a number at all, comes back exactly as stored.
     */
    public String getLoadPhase1() {
        return loadPhase1;
    }

    public void setLoadPhase1(String loadPhase1) {
        this.loadPhase1 = loadPhase1;
    }

    public String getLoadVolts1() {
        return loadVolts1;
    }

    public void setLoadVolts1(String loadVolts1) {
        this.loadVolts1 = loadVolts1;
    }

    public String getLoadWatts1() {
        return loadWatts1;
    }

    public void setLoadWatts1(String loadWatts1) {
        this.loadWatts1 = loadWatts1;
    }

    public String getLoadFreq1() {
        return loadFreq1;
    }

    public void setLoadFreq1(String loadFreq1) {
        this.loadFreq1 = loadFreq1;
    }

    public String getLoadPercent1() {
        return loadPercent1;
    }

    public void setLoadPercent1(String loadPercent1) {
        this.loadPercent1 = loadPercent1;
    }

    public String getLoadPhase2() {
        return loadPhase2;
    }

    public void setLoadPhase2(String loadPhase2) {
        this.loadPhase2 = loadPhase2;
    }

    public String getLoadVolts2() {
        return loadVolts2;
    }

    public void setLoadVolts2(String loadVolts2) {
        this.loadVolts2 = loadVolts2;
    }

    public String getLoadWatts2() {
        return loadWatts2;
    }

    public void setLoadWatts2(String loadWatts2) {
        this.loadWatts2 = loadWatts2;
    }

    public String getLoadFreq2() {
        return loadFreq2;
    }

    public void setLoadFreq2(String loadFreq2) {
        this.loadFreq2 = loadFreq2;
    }

    public String getLoadPercent2() {
        return loadPercent2;
    }

    public void setLoadPercent2(String loadPercent2) {
        this.loadPercent2 = loadPercent2;
    }

    public String getLoadPhase3() {
        return loadPhase3;
    }

    public void setLoadPhase3(String loadPhase3) {
        this.loadPhase3 = loadPhase3;
    }

    public String getLoadVolts3() {
        return loadVolts3;
    }

    public void setLoadVolts3(String loadVolts3) {
        this.loadVolts3 = loadVolts3;
    }

    public String getLoadWatts3() {
        return loadWatts3;
    }

    public void setLoadWatts3(String loadWatts3) {
        this.loadWatts3 = loadWatts3;
    }

    public String getLoadFreq3() {
        return loadFreq3;
    }

    public void setLoadFreq3(String loadFreq3) {
        this.loadFreq3 = loadFreq3;
    }

    public String getLoadPercent3() {
        return loadPercent3;
    }

    public void setLoadPercent3(String loadPercent3) {
        this.loadPercent3 = loadPercent3;
    }

    /**
     * The bat accessors likewise do no conversion; setBatPercent accepts any string, including an
     * empty one.
     */
    public String getBatVolts() {
        return batVolts;
    }

    public void setBatVolts(String batVolts) {
        this.batVolts = batVolts;
    }

    public String getBatPercent() {
        return batPercent;
    }

    public void setBatPercent(String batPercent) {
        this.batPercent = batPercent;
    }

    /**
     * The pv accessors mirror the grid ones minus frequency, and setting one phase leaves the
     * other phases untouched.
     */
    public String getPvPhase1() {
        return pvPhase1;
    }

    public void setPvPhase1(String pvPhase1) {
        this.pvPhase1 = pvPhase1;
    }

    public String getPvVolts1() {
        return pvVolts1;
    }

    public void setPvVolts1(String pvVolts1) {
        this.pvVolts1 = pvVolts1;
    }

    public String getPvWatts1() {
        return pvWatts1;
    }

    public void setPvWatts1(String pvWatts1) {
        this.pvWatts1 = pvWatts1;
    }

    public String getPvPhase2() {
        return pvPhase2;
    }

    public void setPvPhase2(String pvPhase2) {
        this.pvPhase2 = pvPhase2;
    }

    public String getPvVolts2() {
        return pvVolts2;
    }

    public void setPvVolts2(String pvVolts2) {
        this.pvVolts2 = pvVolts2;
    }

    public String getPvWatts2() {
        return pvWatts2;
    }

    public void setPvWatts2(String pvWatts2) {
        this.pvWatts2 = pvWatts2;
    }

    public String getPvPhase3() {
        return pvPhase3;
    }

    public void setPvPhase3(String pvPhase3) {
        this.pvPhase3 = pvPhase3;
    }

    public String getPvVolts3() {
        return pvVolts3;
    }

    public void setPvVolts3(String pvVolts3) {
        this.pvVolts3 = pvVolts3;
    }

    public String getPvWatts3() {
        return pvWatts3;
    }

    public void setPvWatts3(String pvWatts3) {
        this.pvWatts3 = pvWatts3;
    }

    /**
     * The energy getters return the stored text as is, so a caller that adds or compares periods
     * must parse each value and handle null itself.
     */
    public String getEnergyTotal() {
        return energyTotal;
    }

    public void setEnergyTotal(String energyTotal) {
        this.energyTotal = energyTotal;
    }

    public String getEnergyYear() {
        return energyYear;
    }

    public void setEnergyYear(String energyYear) {
        this.energyYear = energyYear;
    }

    public String getEnergyMonth() {
        return energyMonth;
    }

    public void setEnergyMonth(String energyMonth) {
        this.energyMonth = energyMonth;
    }

    public String getEnergyDay() {
        return energyDay;
    }

    public void setEnergyDay(String energyDay) {
        this.energyDay = energyDay;
    }

    /**
     * The fault accessors return the raw stored text, and interpreting it is left to callers.
     */
    public String getFaultA() {
        return faultA;
    }

    public void setFaultA(String faultA) {
        this.faultA = faultA;
    }

    public String getFaultB() {
        return faultB;
    }

    public void setFaultB(String faultB) {
        this.faultB = faultB;
    }

    public String getFaultC() {
        return faultC;
    }

    public void setFaultC(String faultC) {
        this.faultC = faultC;
    }

    /**
     * Returns 0 because no field holds a file descriptor; all contents are plain strings.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field in the order the Parcel constructor reads it. writeString accepts null,
     * so a value absent from the JSON survives the round trip as null instead of becoming an empty
     * string.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(gridPhase1);
        dest.writeString(gridVolts1);
        dest.writeString(gridWatts1);
        dest.writeString(gridFreq1);
        dest.writeString(gridPhase2);
        dest.writeString(gridVolts2);
        dest.writeString(gridWatts2);
        dest.writeString(gridFreq2);
        dest.writeString(gridPhase3);
        dest.writeString(gridVolts3);
        dest.writeString(gridWatts3);
        dest.writeString(gridFreq3);
        // The load block starts here, right after the twelfth grid write, matching the
        // constructor's thirteenth read.
        dest.writeString(loadPhase1);
        dest.writeString(loadVolts1);
        dest.writeString(loadWatts1);
        dest.writeString(loadFreq1);
        dest.writeString(loadPercent1);
        dest.writeString(loadPhase2);
        dest.writeString(loadVolts2);
        dest.writeString(loadWatts2);
        dest.writeString(loadFreq2);
        dest.writeString(loadPercent2);
        dest.writeString(loadPhase3);
        dest.writeString(loadVolts3);
        dest.writeString(loadWatts3);
        dest.writeString(loadFreq3);
        dest.writeString(loadPercent3);
        // The bat writes take positions twenty-eight and twenty-nine, between load and pv.
        dest.writeString(batVolts);
        dest.writeString(batPercent);
        // The pv writes fill positions thirty to thirty-eight.
        dest.writeString(pvPhase1);
        dest.writeString(pvVolts1);
        dest.writeString(pvWatts1);
        dest.writeString(pvPhase2);
        dest.writeString(pvVolts2);
        dest.writeString(pvWatts2);
        dest.writeString(pvPhase3);
        dest.writeString(pvVolts3);
        dest.writeString(pvWatts3);
        // The energy writes fill positions thirty-nine to forty-two.
        dest.writeString(energyTotal);
        dest.writeString(energyYear);
        dest.writeString(energyMonth);
        dest.writeString(energyDay);
        // The fault writes end the parcel at forty-five strings. Any new field must be written
        // here and read in the constructor at the same position, or every later value would shift
        // by one.
        dest.writeString(faultA);
        dest.writeString(faultB);
        dest.writeString(faultC);
    }
}
