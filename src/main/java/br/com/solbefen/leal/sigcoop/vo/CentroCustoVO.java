package br.com.solbefen.leal.sigcoop.vo;

/* Classe Value Object para
 * centro de custo
 * 
 * Métodos agregados: getters and setters
 */

public class CentroCustoVO {
   
    /**
     * Integer rather than int, so an unset code stays null instead of defaulting to 0.
     */
    private Integer CdCentroCusto;
    private String TxtDescricao;
    
    //getters and setters methods
    public Integer getCdCentroCusto() {
        return CdCentroCusto;
    }

    public void setCdCentroCusto(Integer cdCentroCusto) {
        CdCentroCusto = cdCentroCusto;
    }

    public String getTxtDescricao() {
        return TxtDescricao;
    }

    public void setTxtDescricao(String txtDescricao) {
        TxtDescricao = txtDescricao;
    }

}
