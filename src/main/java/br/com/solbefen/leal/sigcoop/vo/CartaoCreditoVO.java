/*
 * Carries credit card data as five String properties, each set and read through a plain setter and
 * getter with no validation, trimming or formatting, so values come back exactly as stored and
 * stay null until set.
 */
package br.com.solbefen.leal.sigcoop.vo;

/* Classe Value Object para
 * cartão de crédito
 * 
 * Métodos agregados: getters and setters
 */

public class CartaoCreditoVO {
   
   private String CdBandeira;
   private String NomBandeira;
   private String NumCartao;
   /**
    * MesValidade is kept as text, so its format is whatever the caller supplies; nothing in this
    * class parses it or checks a range.
    */
   private String MesValidade;
   private String CdSeguranca;

    
   //getters and setters methods
   public String getCdBandeira() {
        return CdBandeira;
   }

   public void setCdBandeira(String cdBandeira) {
        CdBandeira = cdBandeira;
   }

   public String getNomBandeira() {
        return NomBandeira;
   }

   public void setNomBandeira(String nomBandeira) {
        NomBandeira = nomBandeira;
   }

   public String getNumCartao() {
        return NumCartao;
   }

   public void setNumCartao(String numCartao) {
        NumCartao = numCartao;
   }

   public String getMesValidade() {
        return MesValidade;
   }

   public void setMesValidade(String mesValidade) {
        MesValidade = mesValidade;
   }

   public String getCdSeguranca() {
        return CdSeguranca;
   }

   public void setCdSeguranca(String cdSeguranca) {
        CdSeguranca = cdSeguranca;
   }
   
}
