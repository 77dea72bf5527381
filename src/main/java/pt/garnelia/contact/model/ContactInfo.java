/*
 * Holds one person's record from the server together with their list of contact entries. Whether
 * the person counts as active combines the server's ativo flag with the delete and block markers.
 * The entries marked inactive can be pulled out as a separate list.
 */
package pt.garnelia.contact.model;

import java.util.ArrayList;

public class ContactInfo {
    private String id;
    private String numeroFuncionario;
    private String empresa;
    private String departamento;
    private String funcao;
    private String mail;
    private String nome;
    private String ultimonome;
    private String Website;
    private boolean ativo;
    private ArrayList<Contact> contacts;
    /**
     * delete and block hold the raw server strings; isAtivo treats only "n", in either case, as
     * not deleted or not blocked.
     */
    private String delete;
    private String block;

    public ContactInfo(String id, String numeroFuncionario, String empresa, String departamento, String funcao, String mail, String nome, String ultimonome, String website, boolean ativo, ArrayList<Contact> contacts, String delete, String block) {
        this.id = id;
        this.numeroFuncionario = numeroFuncionario;
        this.empresa = empresa;
        this.departamento = departamento;
        this.funcao = funcao;
        this.mail = mail;
        this.nome = nome;
        this.ultimonome = ultimonome;
        Website = website;
        this.ativo = ativo;
        this.contacts = contacts;
        this.delete = delete;
        this.block = block;
    }

    public String getId() {
        return id;
    }

    public String getNumeroFuncionario() {
        return numeroFuncionario;
    }

    public String getEmpresa() {
        return empresa;
    }

    public String getDepartamento() {
        return departamento;
    }

    public String getFuncao() {
        return funcao;
    }

    public String getMail() {
        return mail;
    }

    public String getNome() {
        return nome;
    }

    public String getUltimonome() {
        return ultimonome;
    }

    public String getWebsite() {
        return Website;
    }

    public boolean isAtivo() {
        // All three conditions must hold: ativo true and both markers equal to n ignoring case, so
        // "N" passes while "y" or an empty string makes the person inactive; a null marker throws
        // NullPointerException.
        return (ativo && delete.equalsIgnoreCase("n") && block.equalsIgnoreCase("n"));
    }

    public ArrayList<Contact> getContacts() {
        return contacts;
    }

    public ArrayList<Contact> getListInactiveContacts(){
        // Builds a new list on each call, keeping the order of contacts; an empty result means
        // every entry is active, and a null contacts list throws.
        ArrayList<Contact> inactivesContacts = new ArrayList<>();
        for (Contact c: contacts) {
            if(!c.isAtivoContact()){
                inactivesContacts.add(c);
            }
        }
        return inactivesContacts;
    }
}
