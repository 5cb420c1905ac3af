/*
 * Carries an address and its geographic coordinates, keyed by an Integer Id, through plain getters
 * and setters that store and return values unchanged. Id stays null until set, but NumLatitude and
 * NumLongitude are primitive doubles that start at 0.0, so an unset position looks the same as a
 * real point at zero.
 */
package br.com.solbefen.leal.sigcoop.vo;

public class OrdemServicoVO {

    private Integer Id;
    private String TxtLogradouro;
    private String TxtBairro;
    private String TxtMunicipio;
    private String TxtUF;
    /**
     * Coordinates are not range-checked; any double is accepted as given.
     */
    private double NumLatitude;
    private double NumLongitude;

    //getters and setters methods
    public Integer getId() {
        return Id;
    }

    public void setId(Integer id) {
        Id = id;
    }

    public String getTxtLogradouro() {
        return TxtLogradouro;
    }

    public void setTxtLogradouro(String txtLogradouro) {
        TxtLogradouro = txtLogradouro;
    }

    public String getTxtBairro() {
        return TxtBairro;
    }

    public void setTxtBairro(String txtBairro) {
        TxtBairro = txtBairro;
    }

    public String getTxtMunicipio() {
        return TxtMunicipio;
    }

    public void setTxtMunicipio(String txtMunicipio) {
        TxtMunicipio = txtMunicipio;
    }

    public String getTxtUF() {
        return TxtUF;
    }

    public void setTxtUF(String txtUF) {
        TxtUF = txtUF;
    }

    public double getNumLatitude() {
        return NumLatitude;
    }

    public void setNumLatitude(double numLatitude) {
        NumLatitude = numLatitude;
    }

    public double getNumLongitude() {
        return NumLongitude;
    }

    public void setNumLongitude(double numLongitude) {
        NumLongitude = numLongitude;
    }

}
