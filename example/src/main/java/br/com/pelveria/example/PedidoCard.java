package br.com.pelveria.example;

import br.com.pelveria.bpm.bean.BaseTaskBean;

/**
 * O exemplo: o card de uma task de pedido.
 */
public class PedidoCard extends BaseTaskBean {
}
